/*
 * Lifecycle and listener hookup shared by device finders.
 */
package com.teltetix.device.devicecollector;

public interface ResultManager {

	void start();
	void stop();
	void release();
	public void setListener(DeviceItemResultListener l);
}
