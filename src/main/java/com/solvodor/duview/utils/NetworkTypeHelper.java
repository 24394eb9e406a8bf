/*
 * Turns the device's active connection into a short label: "WiFi", a cellular technology name
 * looked up from the subtype table, or "UNKNOWN". The ConnectivityManager is fetched from the
 * first Context passed in and kept in a static field shared by every later call.
 */
package com.solvodor.duview.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

public class NetworkTypeHelper {
    /**
     * This is set once from the first caller's context; contexts passed in later are not used for
     * the lookup.
     */
    private static ConnectivityManager connectivityManager;

    /**
     * The double-brace initializer fills an anonymous SparseArray subclass. Its keys are
     * TelephonyManager network subtype constants.
     */
    private static final SparseArray<String> networkTypeNames = new SparseArray<String>(){{
        put(TelephonyManager.NETWORK_TYPE_1xRTT, "CDMA1x");
        put(TelephonyManager.NETWORK_TYPE_CDMA, "CDMA"); // 2G
        put(TelephonyManager.NETWORK_TYPE_EDGE, "EDGE"); // 2G
        put(TelephonyManager.NETWORK_TYPE_EHRPD, "eHRPD"); // 3G
        put(TelephonyManager.NETWORK_TYPE_EVDO_0, "CDMAEVDORev0"); // 3G
        put(TelephonyManager.NETWORK_TYPE_EVDO_A, "CDMAEVDORevA"); // 3G
        put(TelephonyManager.NETWORK_TYPE_EVDO_B, "CDMAEVDORevB"); // 3G
        put(TelephonyManager.NETWORK_TYPE_GPRS, "GPRS"); // 2G
        put(TelephonyManager.NETWORK_TYPE_HSDPA, "HSDPA"); // 3.5G
        put(TelephonyManager.NETWORK_TYPE_HSPA, "HSPA"); // 3G
        put(TelephonyManager.NETWORK_TYPE_HSPAP, "HSPAP"); // 3G
        put(TelephonyManager.NETWORK_TYPE_HSUPA, "HSUPA"); // 3.5G
        put(TelephonyManager.NETWORK_TYPE_IDEN, "IDEN"); // 2G
        put(TelephonyManager.NETWORK_TYPE_LTE, "LTE"); // 4G
        put(TelephonyManager.NETWORK_TYPE_UMTS, "UMTS"); // 3G
        // The explicit entry makes a reported unknown subtype give the same label as the default
        // used in get below.
        put(TelephonyManager.NETWORK_TYPE_UNKNOWN, "UNKNOWN");
    }};

    public static String getNetworkType(Context context){
        // The default covers a missing system service, no active network, and connection types
        // other than Wi-Fi and mobile.
        String result = "UNKNOWN";
        if(connectivityManager == null){
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if(connectivityManager != null){
            @SuppressLint("MissingPermission")
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if(activeNetwork == null){
                result = "UNKNOWN";
            }else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                result = "WiFi";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // A mobile subtype that was not put in the table above falls back to "UNKNOWN"
                // through the default argument of get.
                result = networkTypeNames.get(activeNetwork.getSubtype(), "UNKNOWN");
            }
        }

        return result;
    }
}
