/*
 * Wraps a discovered DeviceInfo record as a DeviceItem. It reads the display name, version and
 * other values from the record's parameter map, and the constructor registers the item as its own
 * version and IP-address provider.
 */
package com.teltetix.quattropod.device.item;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.util.DeviceItemUtil;

public class QuattroDeviceItem extends DeviceItem implements DeviceItem.VersionInterface, DeviceItem.IpAddressInterface {
    public QuattroDeviceItem(Object deviceInfo) {
        super(deviceInfo);
        // Registers this object, through the base-class setters, as the provider for both the
        // version and the IP address.
        setVersionInterface(this);
        setIpAddressInterface(this);
    }
    private DeviceInfo getDeviceInfo() {
        return (DeviceInfo) getDeviceObject();
    }

    @Override
    public String getDeviceName() {
        // Prefers the "name" parameter; a null or empty value falls back to the record's own name,
        // which is also what getDeviceSSID returns.
        String deviceName = getDeviceInfo().getParameter("name");
        if (deviceName == null || deviceName.isEmpty()) {
            deviceName = getDeviceInfo().getName();
        }
        return deviceName;
    }

    @Override
    public String getDeviceSSID() {
        return getDeviceInfo().getName();
    }

    @Override
    public String getParam(String key) {
        return getDeviceInfo().getParameter(key);
    }

    @Override
    public int getImageResource() {
        return 0;
    }

    @Override
    public boolean isDirectConnection() {
        return DeviceItemUtil.checkEzCastDirectMode(getDeviceInfo());
    }

    @Override
    public String getDeviceVersion() {
        // A missing "srcvers" parameter yields "" rather than null, so callers can test isEmpty
        // without a null check.
        String srcvers = getDeviceInfo().getParameter("srcvers");
        return srcvers != null ? srcvers : "";
    }

    @Override
    public String getIpAddress() {
        // Returns the record's IP address as a host address string.
        return getDeviceInfo().getIpAddress().getHostAddress();
    }

}
