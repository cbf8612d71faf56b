package com.teltetix.androidkit.ezcast;

/**
 * Base of the API builders: the device an API connects to, and the settings the device reads
 * from the builder when it creates the API.
 */
public abstract class ApiBuilder<T extends Api> {
    protected DeviceInfo device;

    public ApiBuilder(EzCastSdk ezCastSdk, DeviceInfo device) {
        this.device = device;
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public abstract T build();

    /**
     * Null here; a builder that takes a connection manager overrides this.
     */
    public Api.ConnectionManager getConnectionManager() {
        return null;
    }
}
