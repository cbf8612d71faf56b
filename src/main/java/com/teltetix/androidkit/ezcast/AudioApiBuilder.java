/*
 * Creates an AudioApi by passing this builder to the device; it adds no settings of its own.
 */
package com.teltetix.androidkit.ezcast;

public class AudioApiBuilder extends ApiBuilder<AudioApi> {
    public AudioApiBuilder(EzCastSdk ezCastSdk, DeviceInfo device) {
        super(ezCastSdk, device);
    }

    @Override
    public AudioApi build() {
        return device.createAudioApi(this);
    }
}
