/*
 * Holds an optional display listener and passes this builder to the device's createDisplayApi,
 * which can read it back; the listener stays null unless set before build.
 */
package com.teltetix.androidkit.ezcast;

public class DisplayApiBuilder extends ApiBuilder<DisplayApi> {
    private DisplayApi.DisplayListener displayListener;

    public DisplayApiBuilder(EzCastSdk ezCastSdk, DeviceInfo device) {
        super(ezCastSdk, device);
    }

    @Override
    public DisplayApi build() {
        return device.createDisplayApi(this);
    }

    public DisplayApi.DisplayListener getDisplayListener() {
        return displayListener;
    }

    public DisplayApiBuilder setDisplayListener(DisplayApi.DisplayListener displayListener) {
        this.displayListener = displayListener;
        return this;
    }
}
