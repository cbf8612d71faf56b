/*
 * Decides whether a device item is accepted, given an Android Context.
 */
package com.teltetix.device.filter;

import android.content.Context;

import com.teltetix.device.item.DeviceItem;

public abstract class DeviceItemFilter {
	public abstract boolean isValid(Context context, DeviceItem deviceItem);
}
