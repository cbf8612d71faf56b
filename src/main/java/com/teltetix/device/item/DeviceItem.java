/*
 * Base class for a found device. It wraps a raw device object, and subclasses supply the name,
 * image, SSID and parameters. Equality and hashing depend only on the device name. The version and
 * IP address come from optional helper interfaces that subclasses may set.
 */
package com.teltetix.device.item;

public abstract class DeviceItem {

	public interface IpAddressInterface {
		/**
		 *  IP address
		 */
		String getIpAddress();
	}
	
	public interface VersionInterface {
		/**
		 *  Device version
		 */
		String getDeviceVersion();
	}
	
	private IpAddressInterface ipAddressInterface;
	private VersionInterface versionInterface;
	private Object deviceInfo;
	protected void setVersionInterface(VersionInterface i) {
		versionInterface = i;
	}
	
	protected void setIpAddressInterface(IpAddressInterface i) {
		ipAddressInterface = i;
	}

	public DeviceItem(Object deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	public Object getDeviceObject() {
		return deviceInfo;
	}
	
	public abstract String getDeviceName();
	
	public abstract int getImageResource();
	
	public abstract String getDeviceSSID();
	
	public abstract boolean isDirectConnection();

	public abstract String getParam(String paramName);
	
	/**
	 * Two items are equal when their names match, whatever their subclass or wrapped object. An
	 * argument whose name is null is never equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		
		if (obj instanceof DeviceItem) {
			DeviceItem item = (DeviceItem)obj;

			if(item.getDeviceName() == null) {
				return false;
			}
			
			if(item.getDeviceName().equals(getDeviceName()))
				 return true;
		}
		
		return false;
	}
	@Override
	public int hashCode() {
		// Throws NullPointerException if getDeviceName returns null.
		return getDeviceName().hashCode();
	}
	
	public String getVersion() {
		// Returns an empty string when no version interface has been set.
		return versionInterface != null ? versionInterface.getDeviceVersion() : "";
	}
	public String getIpAddress() {
		return ipAddressInterface != null ? ipAddressInterface.getIpAddress() : "";
	}
	

}
