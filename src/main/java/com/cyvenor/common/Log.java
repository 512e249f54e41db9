package com.cyvenor.common;

/**
 * The SDK's log, written through android.util.Log.
 */
public class Log {

    public static void dLog(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void wLog(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }
}
