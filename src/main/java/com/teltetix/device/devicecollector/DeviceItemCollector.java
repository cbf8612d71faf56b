/*
 * Combines several ResultManager finders into one. Each start, stop or release call is passed on
 * to every finder. Finders report devices back to this collector, which passes an added or removed
 * device on to its own listener only if the filters accept it. setListener must be called before
 * any finder reports, because events are forwarded to the listener without a null check.
 */
package com.teltetix.device.devicecollector;

import android.content.Context;

import com.teltetix.device.filter.DeviceItemFilter;
import com.teltetix.device.item.DeviceItem;

import java.util.ArrayList;

public class DeviceItemCollector implements ResultManager, DeviceItemResultListener{

	private ArrayList<DeviceItemFilter> filters = new ArrayList<DeviceItemFilter>();
	private ArrayList<ResultManager> resultManagers = new ArrayList<ResultManager>();
	
	public DeviceItemCollector(Context context) {
		this.context = context;
	}
	
	private Context context;
	
	@Override
	public void start() {
		for(ResultManager r : resultManagers) {
			r.start();
		}
	}

	@Override
	public void stop() {
		for(ResultManager r : resultManagers) {
			r.stop();
		}
	}

	@Override
	public void release() {
		for(ResultManager r : resultManagers) {
			r.release();
		}
	}
	
	private DeviceItemResultListener listener;
	
	@Override
	public void setListener(DeviceItemResultListener l) {
		listener = l;
	}

	/**
	 * Makes this collector the finder's listener so that its events pass through the filters. A
	 * finder added after start() is not started here.
	 */
	public void addFinder(ResultManager resultManager) {
		resultManager.setListener(this);
		resultManagers.add(resultManager);
	}
	
	/**
	 * Each finder is stopped and released before the list is emptied.
	 */
	public void clearFinder() {
		for(ResultManager r : resultManagers) {
			r.stop();
			r.release();
		}
		resultManagers.clear();
	}
	
	// A device passes if there are no filters or any filter accepts it
	private boolean isValid(DeviceItem deviceItem) {
		if (hasFilter()) {
			// Example: if filter A rejects a device and filter B accepts it, the device passes.
			for (DeviceItemFilter deviceItemFilter : filters) {
				if (deviceItemFilter.isValid(context, deviceItem))
					return true;
			}
			return false;
		}
		return true;
	}
	
	private boolean hasFilter() {
		if (filters.size() == 0)
			return false;
		return true;
	}
	
	public void addFilter(DeviceItemFilter filter) {
		filters.add(filter);
	}
	
	@Override
	public void onDeviceAdded(DeviceItem deviceItem) {
		if (isValid(deviceItem))
			listener.onDeviceAdded(deviceItem);
	}
	
	@Override
	public void onDeviceRemoved(DeviceItem deviceItem) {
		// Removals are filtered in the same way as additions.
		if (isValid(deviceItem))
			listener.onDeviceRemoved(deviceItem);
	}
}
