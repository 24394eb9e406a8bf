/*
 * Stand-in for Twitter Kit's entry point (com.twitter.sdk.android.core.Twitter), which no registry
 * serves. Twitter sign-in is a service that is not rebuilt here: initialize only keeps the
 * application context; no key is read and no server is reached.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    static Context context;

    public static void initialize(Context context) {
        Twitter.context = context.getApplicationContext();
    }
}
