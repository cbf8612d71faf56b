package com.teltetix.utils;

/**
 * Logging for the shared libraries, passed on to android.util.Log.
 */
public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
