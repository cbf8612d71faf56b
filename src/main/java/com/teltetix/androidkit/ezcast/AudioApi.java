package com.teltetix.androidkit.ezcast;

/**
 * The audio channel: opened and held; nothing is exchanged on it.
 */
public class AudioApi extends Api {
    AudioApi(DeviceInfo device, AudioApiBuilder builder) {
        super(device, "AUDIO", builder.getConnectionManager());
    }
}
