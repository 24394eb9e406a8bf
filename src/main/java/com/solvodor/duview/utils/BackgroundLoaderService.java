/*
 * Service whose only work is in start, called from onCreate, which sets the started flag and logs
 * when debug logging is on; onStartCommand and onDestroy defer to Service after logging.
 */
package com.solvodor.duview.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BackgroundLoaderService extends Service {
    public static final String tag = BackgroundLoaderService.class.getSimpleName();
    /**
     * Not final, so the flag can be changed at runtime, unlike the copy held by AppService.
     */
    public static boolean debug = DebugLog.debugLogging;
    private boolean started = false;

    @Override
    public void onCreate() {
        if (BackgroundLoaderService.debug)
            DebugLog.logDebugValue(BackgroundLoaderService.tag, this, "onCreate");
        this.start();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Leaves the restart behaviour to Service's default.
        return super.onStartCommand(intent, flags, startId);
    }

    public void start() {
        if (BackgroundLoaderService.debug)
            DebugLog.logDebugValue(BackgroundLoaderService.tag, this, "starCommand");
        this.started = true;
        if (BackgroundLoaderService.debug)
            DebugLog.logDebugValue(BackgroundLoaderService.tag, this, "onStartCommand");
    }

    @Override
    public void onDestroy() {
        if (BackgroundLoaderService.debug)
            DebugLog.logDebugValue(BackgroundLoaderService.tag, this, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (BackgroundLoaderService.debug)
            DebugLog.logDebugValue(BackgroundLoaderService.tag, this, "onBind");
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

}
