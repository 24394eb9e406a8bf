package com.solvodor.duview.app.onesignal;

import android.content.Context;
import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DebugLog;

/**
 * Opens MainActivity with the push's data under "com.parse.Data", where DeepLinkRouter.handleIntent
 * routes it to its menu, VOD item or programme.
 */
public class NotificationOpenedListener implements OneSignal.NotificationOpenedHandler {

    private static final String TAG = NotificationOpenedListener.class.getSimpleName();

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        String data = NotificationReceivedHandler.toNotificationData(result.notification);
        DebugLog.logDebug(TAG, "::notificationOpened " + data);

        Context ctx = MainApp.getAppContext();
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("com.parse.Data", data);
        // Started from the application context; SINGLE_TOP hands the data to a shown MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(intent);
    }
}
