/*
 * Callback that receives devices as they are added or removed.
 */
package com.teltetix.device.devicecollector;

import com.teltetix.device.item.DeviceItem;

public interface DeviceItemResultListener {
	
	void onDeviceAdded(DeviceItem deviceItem);
	void onDeviceRemoved(DeviceItem deviceItem);
}
