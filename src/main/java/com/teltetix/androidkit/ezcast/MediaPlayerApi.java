package com.teltetix.androidkit.ezcast;

/**
 * The media player channel: opened and held; nothing is exchanged on it.
 */
public class MediaPlayerApi extends Api {
    public interface MediaPlayerStateListener {
    }

    MediaPlayerApi(DeviceInfo device, MediaPlayerApiBuilder builder) {
        super(device, "MEDIAPLAYER", builder.getConnectionManager());
    }
}
