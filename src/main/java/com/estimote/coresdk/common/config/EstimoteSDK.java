package com.estimote.coresdk.common.config;

import android.content.Context;

/**
 * The SDK's settings: application context, cloud credentials, Google API key and the base addresses
 * of the beacon cloud and of the proximity lookup.
 */
public class EstimoteSDK {

    private static Context applicationContext;
    private static String appId;
    private static String appToken;
    private static String googleApiKey;
    private static String cloudEndpoint = "https://api.example";
    private static String proximityEndpoint = "https://proximitybeacon.googleapis.com/v1beta1";

    public static void initialize(Context context, String appId, String appToken) {
        EstimoteSDK.applicationContext = context.getApplicationContext();
        EstimoteSDK.appId = appId;
        EstimoteSDK.appToken = appToken;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppToken() {
        return appToken;
    }

    public static String getGoogleApiKey() {
        return googleApiKey;
    }

    public static void setGoogleApiKey(String key) {
        googleApiKey = key;
    }

    public static String getCloudEndpoint() {
        return cloudEndpoint;
    }

    /** Read when the cloud client is first built. */
    public static void setCloudEndpoint(String endpoint) {
        cloudEndpoint = endpoint;
    }

    public static String getProximityEndpoint() {
        return proximityEndpoint;
    }

    /** Read when the proximity client is first built. */
    public static void setProximityEndpoint(String endpoint) {
        proximityEndpoint = endpoint;
    }
}
