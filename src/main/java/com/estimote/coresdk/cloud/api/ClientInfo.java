/*
 * Builds the strings the SDK uses to identify itself: a User-Agent made from the app's label (or
 * its package name), the device maker and model, the Android release and two fixed SDK version
 * strings. It also opens a private shared-preferences store named "estimote".
 */
package com.estimote.coresdk.cloud.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class ClientInfo {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("estimote", Context.MODE_PRIVATE);
    }

    public static String getUserAgent(Context context) {

        return String.format(
                "%s (%s; Android %s) EstimoteAndroidSDK/%s like EstimoteSDK/4.12.0",
                getAppName(context),
                getDeviceName(),
                Build.VERSION.RELEASE,
                "1.0.3");
    }

    private static String getAppName(Context context) {
        String name = null;
        // A labelRes of 0 means the app has no label resource, so the lookup is skipped and the
        // package name is used instead.
        if (context.getApplicationInfo().labelRes != 0) {
            String label = context.getString(context.getApplicationInfo().labelRes);
            // A label with any non-ASCII character is dropped in favour of the package name, so
            // the app-name part of the header stays ASCII.
            if (canEncodeAscii(label)) {
                name = label;
            }
        }
        if (name == null) {
            name = context.getPackageName();
        }
        return name;
    }

    private static final CharsetEncoder asciiEncoder = Charset.forName("ASCII").newEncoder();

    static boolean canEncodeAscii(String text) {
        return asciiEncoder.canEncode(text);
    }

    private static String getDeviceName() {
        // Avoids repeating the maker when the model already starts with it. The check is
        // case-sensitive: MANUFACTURER "Google" and MODEL "Google Pixel" give "Google Pixel",
        // while "samsung" and "SM-G950F" give "samsung SM-G950F".
        return Build.MODEL.startsWith(Build.MANUFACTURER)
                ? Build.MODEL
                : Build.MANUFACTURER + " " + Build.MODEL;
    }
}
