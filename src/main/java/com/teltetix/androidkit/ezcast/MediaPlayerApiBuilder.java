/*
 * Carries an optional player-state listener to the device, which creates the MediaPlayerApi from
 * this builder, so the listener must be set before build.
 */
package com.teltetix.androidkit.ezcast;

public class MediaPlayerApiBuilder extends ApiBuilder<MediaPlayerApi> {
    /**
     * Package-private, so classes in this package can read it without the getter.
     */
    MediaPlayerApi.MediaPlayerStateListener mediaPlayerStateListener;

    public MediaPlayerApi.MediaPlayerStateListener getMediaPlayerStateListener() {
        return mediaPlayerStateListener;
    }

    public MediaPlayerApiBuilder setMediaPlayerStateListener(MediaPlayerApi.MediaPlayerStateListener mediaPlayerStateListener) {
        this.mediaPlayerStateListener = mediaPlayerStateListener;
        return this;
    }

    public MediaPlayerApiBuilder(EzCastSdk ezCastSdk, DeviceInfo device) {
        super(ezCastSdk, device);
    }

    @Override
    public MediaPlayerApi build() {
        return device.createMediaPlayerApi(this);
    }
}
