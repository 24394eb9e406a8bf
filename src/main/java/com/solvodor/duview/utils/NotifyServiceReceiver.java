/*
 * Receiver linked to one AppService: an RQS extra of 1 stops that service, and otherwise a
 * PARSE_NOTIFICATION extra carries a ready-built Notification, which is posted under
 * PARSE_NOTIFICATION_ID, or 0 when that extra is absent.
 */
package com.solvodor.duview.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotifyServiceReceiver extends BroadcastReceiver {
    private AppService service;

    public void setService(AppService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logDebugValue("NotifyServiceReceiver", this, "onReceive");
        // RQS is checked first, so an intent carrying both extras is treated only as a stop
        // request; setService must have been called before a stop request arrives.
        if (intent.hasExtra("RQS")) {
            int yourRequest = intent.getIntExtra("RQS", 0);
            if (yourRequest == 1) {
                this.service.stopSelf();
            }
        } else if (intent.hasExtra("PARSE_NOTIFICATION")) {
            NotificationManager notificationManager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = intent.getParcelableExtra("PARSE_NOTIFICATION");

            notificationManager.notify(intent.getIntExtra("PARSE_NOTIFICATION_ID", 0),
                                       notification);
        }
    }

}
