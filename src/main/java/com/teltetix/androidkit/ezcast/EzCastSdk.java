package com.teltetix.androidkit.ezcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.falcon.Falcon;
import com.teltetix.filter.FilterInterface;

/**
 * Entry point of the receiver SDK. The last one constructed is the shared SDK.
 */
public class EzCastSdk {
    private static EzCastSdk sharedSdk = null;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DeviceFinder deviceFinder = null;
    private boolean initialized = false;

    public interface InitializationListener {
        void onInitialized(EzCastSdk sdk);

        void onInitializationFailed(Exception e);
    }

    /**
     * The key and secret are not used: nothing in the SDK or the receivers asks for them.
     */
    public EzCastSdk(Context context, String key, String secret) {
        this.context = context;
        sharedSdk = this;
    }

    public static EzCastSdk getSharedSdk() {
        return sharedSdk;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Sets up discovery with the filter for receivers' answers. The listener hears the result on
     * the main thread; a discovery setting that cannot be read fails the initialization.
     */
    public void init(final InitializationListener listener, FilterInterface<Falcon.ProjectorInfo> filter) {
        try {
            Falcon.getDiscoveryAddresses(context);
            deviceFinder = new DeviceFinder(new Falcon(context, filter));
            initialized = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitialized(EzCastSdk.this);
                }
            });
        } catch (final RuntimeException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitializationFailed(e);
                }
            });
        }
    }

    /**
     * Null until init() has succeeded.
     */
    public DeviceFinder getDeviceFinder() {
        return deviceFinder;
    }
}
