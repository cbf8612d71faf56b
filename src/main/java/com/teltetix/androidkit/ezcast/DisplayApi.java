package com.teltetix.androidkit.ezcast;

import java.io.EOFException;
import java.nio.ByteBuffer;

/**
 * The display stream: each frame goes as a 4-byte big-endian length and the JPEG bytes. The
 * receiver sends nothing back and closes the channel to end the stream.
 */
public class DisplayApi extends Api {
    public interface DisplayListener {
        void onDisplayConnected(DisplayApi api);

        /**
         * The channel could not be made, broke, or the receiver closed it.
         */
        void onDisplayError(DisplayApi api, Exception e);
    }

    private final DisplayListener displayListener;

    DisplayApi(DeviceInfo device, DisplayApiBuilder builder) {
        super(device, "DISPLAY", builder.getConnectionManager());
        displayListener = builder.getDisplayListener();
    }

    /**
     * Queues one frame; callable from any thread.
     */
    public void sendImage(byte[] jpeg) {
        send(ByteBuffer.allocate(4 + jpeg.length).putInt(jpeg.length).put(jpeg).array());
    }

    @Override
    void onConnected() {
        if (displayListener != null)
            displayListener.onDisplayConnected(this);
    }

    @Override
    void onClosedByReceiver() {
        onFailed(new EOFException("The receiver closed the display"));
    }

    @Override
    void onFailed(Exception e) {
        super.onFailed(e);
        if (displayListener != null)
            displayListener.onDisplayError(this, e);
    }
}
