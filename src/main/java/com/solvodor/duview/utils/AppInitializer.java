package com.solvodor.duview.utils;

import android.app.Application;

import e.x;

public class AppInitializer {
    public static void init(Application application) {
    }

    public static void configureClient(x.a_2 builder) {
    }
}
