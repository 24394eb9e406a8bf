/*
 * Each test starts its own BackendServer instead of using BackendRule. It points the app at that
 * server through AppConfig.BACKEND_PROPERTY before the activity is built. The first test passes a
 * push to NotificationReceivedHandler the way OneSignal delivers it. Settings' Notifications page
 * must then list it, and tapping the row opens the tab its menuName names. The second test hands
 * the activity a fired reminder while Settings' information page shows, and checks that the page
 * stays.
 */
package com.solvodor.duview.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationPayload;
import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.app.onesignal.NotificationReceivedHandler;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.settings.InformationSettingsFragment;
import com.solvodor.duview.uirevamp.tabfragments.tv.TvTabFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The stored push notifications as the anonymous Settings tab lists them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    /**
     * Polls at most 200 times, running 50 ms of main-looper time each round: 10 s of simulated
     * time in all. It returns quietly when time runs out, so the asserts after each wait report
     * the failure.
     */
    private static void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * The fragment in content_frame, or null before one is added.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Null until the tab and its view exist, so runUntil conditions can call it from the start.
     */
    private static RecyclerView list(MainActivity activity) {
        Fragment tab = shown(activity);
        return tab == null || tab.getView() == null ? null : tab.getView().findViewById(R.id.items_pagedlist);
    }

    @Test
    public void aReceivedPushIsListedAndTappingItOpensItsTab() throws Exception {
        BackendServer backend = new BackendServer(0).start();
        // Set before buildActivity so the activity's requests go to this server.
        System.setProperty(AppConfig.BACKEND_PROPERTY, backend.getBaseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> shown(activity) != null);
        OSNotification push = new OSNotification();
        push.payload = new OSNotificationPayload();
        push.payload.body = "The guide has tonight's films";
        push.payload.additionalData = new JSONObject().put("menuName", "Guide");
        // The handler keeps the notification, and the Notifications page later lists it.
        new NotificationReceivedHandler().notificationReceived(push);

        // Settings, its Notifications page (the anonymous My Stuff tab has only the sign-in page).
        activity.getController().selectTabWithSecondary(3, true, 1);
        runUntil(() -> shown(activity) instanceof InformationSettingsFragment
                && list(activity) != null && list(activity).getChildCount() > 0);
        TextView row = list(activity).getChildAt(0).findViewById(R.id.item_title);
        assertEquals("The guide has tonight's films", row.getText().toString());

        // A tap comes later than 600 ms after the device's start (the rows drop quicker taps).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.performClick();
        runUntil(() -> shown(activity) instanceof TvTabFragment);
        // menuName "Guide" leads to tab position 1, where TvTabFragment shows.
        assertEquals(1, activity.getController().getSelectedPosition());
        assertTrue(shown(activity) instanceof TvTabFragment);
        backend.stop();
    }

    @Test
    public void aReminderThatFiresWhileTheInformationPageShowsLeavesItShown() throws Exception {
        BackendServer backend = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, backend.getBaseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> shown(activity) != null);
        // Secondary page 0 is the information page, recognised by its "Clear cache" entry.
        activity.getController().selectTabWithSecondary(3, true, 0);
        runUntil(() -> BackendRule.shown(activity.getWindow().getDecorView(), "Clear cache").size() > 0);

        // NotificationsService hands a fired reminder's data to the activity this way.
        activity.updateDetailsAndSettings(new JSONObject().put("alert", "Garden Friends starts soon")
                .put("menuName", "Guide").toString(), false);
        // One second of looper time lets any reaction to the reminder run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(activity) instanceof InformationSettingsFragment);
        // Exactly one "Clear cache" is shown, so the page was neither replaced nor stacked again.
        assertEquals(1, BackendRule.shown(activity.getWindow().getDecorView(), "Clear cache").size());
        backend.stop();
    }
}
