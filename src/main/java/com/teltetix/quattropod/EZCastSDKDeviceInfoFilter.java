/*
 * Filters projector info by vendor, but isValidDevice returns true for any vendor, so accept
 * passes every projector it is given.
 */
package com.teltetix.quattropod;

import com.teltetix.falcon.Falcon;
import com.teltetix.filter.FilterInterface;

public class EZCastSDKDeviceInfoFilter implements FilterInterface<Falcon.ProjectorInfo> {
    private boolean isValidDevice(String vendor) {
        return true;
    }

    @Override
    public boolean accept(Falcon.ProjectorInfo info) {
        return isValidDevice(info.getVendor());
    }
}
