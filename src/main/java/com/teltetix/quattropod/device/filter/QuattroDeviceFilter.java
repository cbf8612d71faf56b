/*
 * Keeps only QuattroDeviceItems whose wrapped DeviceInfo carries the exact vendor and family
 * parameter values tested below; every other item is rejected.
 */
package com.teltetix.quattropod.device.filter;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.device.filter.DeviceItemFilter;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.quattropod.device.item.QuattroDeviceItem;

public class QuattroDeviceFilter extends DeviceItemFilter {

    @Override
    public boolean isValid(Context context, DeviceItem deviceItem) {

        // Each null check comes before its equals, so short-circuit evaluation stops before a
        // missing parameter is compared.
        if(!(deviceItem instanceof QuattroDeviceItem)
                ||((DeviceInfo) deviceItem.getDeviceObject()).getParameter("vendor") == null
                ||!((DeviceInfo) deviceItem.getDeviceObject()).getParameter("vendor").equals("ezcast")
                ||((DeviceInfo) deviceItem.getDeviceObject()).getParameter("family") == null
                ||!((DeviceInfo) deviceItem.getDeviceObject()).getParameter("family").equals("quattro")){
            return false;
        }

        return true;
    }
}
