/*
 * Adapts a Wi-Fi scan result into a DeviceItem whose name and SSID both come from the scan's SSID,
 * with no parameters, no image and no direct-connection mode.
 */
package com.teltetix.quattropod.device.item;

import android.net.wifi.ScanResult;

import com.teltetix.device.item.DeviceItem;

public class ScanResultDeviceItem extends DeviceItem {
    public ScanResultDeviceItem(Object deviceInfo) {
        super(deviceInfo);
    }
    private ScanResult getDeviceInfo() {
        return (ScanResult) getDeviceObject();
    }

    @Override
    public String getDeviceName() {
        return getDeviceInfo().SSID;
    }

    @Override
    public String getDeviceSSID() {
        return getDeviceName();
    }

    @Override
    public String getParam(String key) {
        return "";
    }

    @Override
    public int getImageResource() {
        return 0;
    }

    @Override
    public boolean isDirectConnection() {
        return false;
    }
    /**
     * Removes every double quote, so "\"MyNet\"" becomes "MyNet"; null or empty input returns
     * null.
     */
    public static String normalizeCurrentSSID(String SSID){
        return SSID!=null && !SSID.isEmpty()?SSID.replaceAll("\"",""):null;
    }

}
