/*
 * Keeps only Wi-Fi scan items whose SSID both passes the shared accept pattern and contains the
 * keyword; items of any other type are invalid.
 */
package com.teltetix.quattropod.device.filter;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.teltetix.device.filter.DeviceItemFilter;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.quattropod.device.BlockedSSIDHelper;
import com.teltetix.quattropod.device.item.ScanResultDeviceItem;

public class ScanResultFilter extends DeviceItemFilter {

    @Override
    public boolean isValid(Context context, DeviceItem deviceItem) {
        boolean valid = false;

        if (deviceItem instanceof ScanResultDeviceItem) {
            ScanResult scanResult = (ScanResult) deviceItem.getDeviceObject();
            String ssid = scanResult.SSID;
            valid = isAccepted(ssid) && hasKeyWord(ssid);
        }

        return valid;
    }

    private boolean hasKeyWord(String ssid) {
        // The SSID is lowercased before the search, so the keyword matches in any case;
        // surrounding quotes do not affect contains.
        return ssid.toLowerCase().contains("quattro");
    }

    private boolean isAccepted(String ssid) {
        return BlockedSSIDHelper.isAcceptedSSID(ssid);
    }
}
