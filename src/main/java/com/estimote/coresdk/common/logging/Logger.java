package com.estimote.coresdk.common.logging;

import android.util.Log;

/**
 * The SDK's log: every message goes to Android's log under one tag; debug messages only when asked.
 */
public class Logger {
    private static final String TAG = "BeaconSDK";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(boolean enabled, String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void log(boolean enabled, String message) {
        debug(enabled, message);
    }
}
