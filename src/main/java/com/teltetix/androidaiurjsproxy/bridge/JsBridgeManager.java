/*
 * Holds one process-wide JsBridgeDispatcher behind a lazily created singleton and forwards
 * sending, handler registration and clearing to it. initialize must run first: before that,
 * getDispatcher returns null and every forwarding method does nothing. Calling initialize again
 * replaces the dispatcher, and the old one's pending replies and handlers are not carried over.
 */
package com.teltetix.androidaiurjsproxy.bridge;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

public class JsBridgeManager {
    private final static String TAG = "JsBridgeManager";

    private JsBridgeDispatcher mDispatcher = null;
    private static JsBridgeManager mManager = null;
    
    /**
     * Double-checked locking: the lock is taken only while the instance is still null, so later
     * calls return without synchronizing.
     */
    public static JsBridgeManager sharedManager() {
        if (mManager == null) {
            synchronized(JsBridgeManager.class) {
                if (mManager == null) {
                    mManager = new JsBridgeManager();
                }
            }
        }
        return  mManager;
    }

    public JsBridgeDispatcher initialize(Context context, WebView webView) {
        // A new dispatcher is built each time, so handlers registered on the previous one must be
        // registered again.
        mDispatcher = new JsBridgeDispatcher(context, webView);
        return mDispatcher;
    }

    public JsBridgeDispatcher getDispatcher() {
        return mDispatcher;
    }

    public void sendMessage(String groupName, String handlerName, String data, JsBridgeDispatcher.Dispatchable dispatchable) {
        Log.d(TAG, "SharedMangaer sendMessage for "+groupName + " ");
        if (mDispatcher != null) {
            mDispatcher.sendMessage(groupName, handlerName, data, dispatchable);
        }
    }
    public void sendMessage(String handlerName, String data, JsBridgeDispatcher.Dispatchable dispatchable) {
        sendMessage(null, handlerName, data, dispatchable);
    }


    public void registerHandler(String handlerName, JsBridgeDispatcher.Dispatchable handler) {
        if (mDispatcher != null) {
            mDispatcher.registerHandler(handlerName, handler);
        }
    }

    public void clearDispatches(String groupName) {
        if (mDispatcher != null) {
            mDispatcher.clearDispatches(groupName);
        }
    }
}
