/*
 * Two static hooks, taking the Application and an OkHttp client builder, with empty bodies.
 */
package com.solvodor.duview.utils;

import android.app.Application;

import okhttp3.OkHttpClient;

public class AppInitializer {
    public static void initialize(Application application) {
    }

    public static void configure(OkHttpClient.Builder builder) {
    }
}
