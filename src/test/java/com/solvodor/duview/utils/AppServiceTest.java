/*
 * Creates AppService without starting it and runs one NotificationTask directly, as its timer
 * would. The test then reads the posted notification from the shadow NotificationManager and
 * checks its text and its tap target. A broadcast carrying the stop action must then make the
 * service stop itself.
 */
package com.solvodor.duview.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.uirevamp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The engagement notifications: one posted when its time comes, its tap, and the stop action. */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {

    @Test
    public void postsItsNotificationThatOpensTheAppAndStopsOnItsStopAction() {
        ServiceController<AppService> controller = Robolectric.buildService(AppService.class).create();
        AppService service = controller.get();

        // The expected text is a message template filled with "Friend", which is what this
        // anonymous flag leads to.
        AuthData.loadCurrent().setAnonymous(true);
        // The first one is due two days after the start; its timer task runs it then.
        service.new NotificationTask().run();

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1100 is the id the notification is posted under; getNotification gives null for any
        // other id, so the next line would fail.
        Notification posted = shadowOf(manager).getNotification(1100);
        String text = posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        boolean known = false;
        for (String message : service.getResources().getStringArray(R.array.notification_list_messages)) {
            // Each template is formatted and compared, and the OR keeps the flag true once any of
            // them matches.
            known |= String.format(message, "Friend").equals(text);
        }
        assertTrue(text, known);
        // The saved intent of the PendingIntent shows which activity a tap on the notification
        // would open.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        assertFalse(shadowOf(service).isStoppedBySelf());
        // The action "NotifyServiceAction" with RQS set to 1 is the stop request; delivery only
        // happens when the main looper runs.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("NotifyServiceAction").putExtra("RQS", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }
}
