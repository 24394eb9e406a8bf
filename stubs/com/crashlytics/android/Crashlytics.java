/*
 * Stand-in for the Crashlytics kit of Fabric (served by no registry): log() writes the message to
 * the device log instead of a crash report.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(String message) {
        android.util.Log.i("Crashlytics", message);
    }
}
