package com.teltetix.doubleclick;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Click listener that tells a single tap from a double tap. A first tap is held for the double-tap
 * time: a second tap within it gives onDoubleClick, otherwise onSingleClick runs once it expires.
 */
public class onDoubleClick implements View.OnClickListener {
    private final DoubleClickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingSingleClick = null;

    public onDoubleClick(DoubleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View v) {
        if (pendingSingleClick != null) {
            // Second tap within the time: the held single tap is dropped.
            handler.removeCallbacks(pendingSingleClick);
            pendingSingleClick = null;
            listener.onDoubleClick(v);
        } else {
            pendingSingleClick = new Runnable() {
                @Override
                public void run() {
                    pendingSingleClick = null;
                    listener.onSingleClick(v);
                }
            };
            handler.postDelayed(pendingSingleClick, ViewConfiguration.getDoubleTapTimeout());
        }
    }
}
