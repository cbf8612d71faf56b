/*
 * Adapts the shared SDK device finder to the collector's result interface, turning each found or
 * lost DeviceInfo into a QuattroDeviceItem for the listener.
 */
package com.teltetix.quattropod.device;

import com.teltetix.androidkit.ezcast.DeviceFinder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.device.devicecollector.DeviceItemResultListener;
import com.teltetix.device.devicecollector.ResultManager;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.quattropod.device.item.QuattroDeviceItem;

public class QuattroDeviceResultManager implements ResultManager, DeviceFinder.Listener {

    private DeviceFinder deviceFinder;
    private DeviceItemResultListener listener = null;

    public QuattroDeviceResultManager() {
        deviceFinder = EzCastSdk.getSharedSdk().getDeviceFinder();
        // The finder is shared, so this listener is added once here and is taken off by release,
        // not by stop.
        deviceFinder.addListener(this);
    }

    @Override
    public void start() {
        deviceFinder.search();
    }

    @Override
    public void stop() {
        deviceFinder.stop();
    }

    @Override
    public void release() {
        deviceFinder.removeListener(this);
    }

    @Override
    public void setListener(DeviceItemResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDeviceAdded(DeviceFinder deviceFinder, DeviceInfo device) {
        // A new item wraps the info on every event, so matching it against earlier items relies on
        // item equality.
        DeviceItem deviceItem = new QuattroDeviceItem(device);
        // Events that arrive before setListener are dropped.
        if (listener != null) {
            listener.onDeviceAdded(deviceItem);
        }
    }

    @Override
    public void onDeviceRemoved(DeviceFinder deviceFinder, DeviceInfo device) {
        DeviceItem deviceItem = new QuattroDeviceItem(device);
        if (listener != null) {
            listener.onDeviceRemoved(deviceItem);
        }
    }
}
