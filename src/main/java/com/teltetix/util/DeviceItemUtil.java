package com.teltetix.util;

import com.teltetix.androidkit.ezcast.DeviceInfo;

public class DeviceItemUtil {
    /**
     * A receiver announces its mode in its discovery answer: "direct" when the phone is joined to
     * the receiver's own access point, "station" when both are on another network.
     */
    public static boolean checkEzCastDirectMode(DeviceInfo deviceInfo) {
        return "direct".equals(deviceInfo.getParameter("mode"));
    }
}
