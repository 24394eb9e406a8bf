package com.solvodor.duview.utils;

/**
 * The watch app's logging switch and wrapper over android.util.Log.
 */
public final class Log {
    public static boolean DEBUG = true;

    private Log() {
    }

    public static void d(String tag, String message) {
        if (DEBUG) {
            android.util.Log.d(tag, message);
        }
    }
}
