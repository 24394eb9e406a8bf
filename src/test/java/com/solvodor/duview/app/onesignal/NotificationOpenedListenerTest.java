/*
 * Hands the push-open listener a notification whose extra data names the Guide menu, then follows
 * the activity start it makes. The started intent must target the main activity, and the activity
 * built from that intent is expected to land on the TV tab. The backend is started first and its
 * address set as a system property, so the activity's requests reach it.
 */
package com.solvodor.duview.app.onesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.tv.TvTabFragment;
import com.solvodor.duview.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationOpenedListenerTest {

    @Test
    public void anOpenedPushStartsTheAppOnItsTab() throws Exception {
        BackendServer backend = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, backend.getBaseUrl());
        OSNotificationOpenResult opened = new OSNotificationOpenResult();
        opened.notification = new OSNotification();
        opened.notification.payload = new OSNotificationPayload();
        opened.notification.payload.body = "The guide has tonight's films";
        opened.notification.payload.additionalData = new JSONObject().put("menuName", "Guide");

        new NotificationOpenedListener().notificationOpened(opened);

        // The started intent is read from the application's shadow, where the listener's start is
        // recorded.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // Up to 200 rounds of 50 ms main-looper time, 10 s in all, until the content frame holds
        // the TV tab fragment.
        for (int i = 0; i < 200 && !(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TvTabFragment); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Position 1 is the tab the Guide menu name is expected to select.
        assertEquals(1, activity.getController().getSelectedPosition());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TvTabFragment);
        backend.stop();
    }
}
