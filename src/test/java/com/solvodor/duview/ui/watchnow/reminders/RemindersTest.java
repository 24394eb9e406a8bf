/*
 * Tests programme reminders for anna's account from the request to the screen. This covers
 * ReminderTask setting, refreshing and deleting them, the ReminderStore under the
 * MvpRemindersObject cache entry, the alert's service intent and notification, and the reminders
 * page of My stuff with delete all and a delete sent from the watch. listed reads the backend's
 * reminders service straight over HTTP; given name and value pairs, it also puts that reminder on
 * anna's list, as the tests use it to seed the server. Each test starts with a fresh anna session
 * and an empty store object. ReminderTask results are taken from backend.next, and screen tests
 * wait with BackendRule.runUntil for the texts they expect.
 */
package com.solvodor.duview.ui.watchnow.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.solvodor.duview.R;

import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.watchnow.ProgramActionHandler;
import com.solvodor.duview.ui.watchnow.TaskGetTvChannels;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.solvodor.duview.uirevamp.uicomponents.ReminderIconView;
import com.solvodor.duview.wear.WearService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

/** Setting, listing and deleting programme reminders of a signed-in account, and the alert. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    /**
     * anna's session for the current test. listed sends it, and the screen tests sign in with it.
     */
    private String token;

    @Before
    public void openSession() throws Exception {
        token = Sessions.open("anna");
        // A new empty MvpObject2 replaces whatever store an earlier test left under this key.
        MvpObject2.putCached("MvpRemindersObject", new MvpObject2());
    }

    /** The reminders the stand-in lists for anna, straight from its service. */
    private String listed(String... params) throws Exception {
        // Parameters go in as name, value pairs, so an odd count throws on params[i + 1]. Only
        // values are URL-encoded: "2026-12-15 10:00:00" is sent as "2026-12-15+10%3A00%3A00".
        StringBuilder query = new StringBuilder("?tpUserToken=" + token + "&tpUserID=1001");
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        try (InputStream in = new URL(backend.getBaseUrl() + "/reminders" + query).openStream()) {
            // The delimiter "\\A" makes the whole body a single token. An empty body would make
            // next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static ReminderStore store() {
        // The store is the value of the cache entry that openSession replaces before each test.
        return (ReminderStore) MvpObject2.getCached("MvpRemindersObject").getValue();
    }

    @Test
    public void aReminderSetOnAProgrammeIsListedAndAlertsFiveMinutesBeforeItStarts() throws Exception {
        // The app's start (an anonymous session) comes first; the user signs in after it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BackendRule.signIn("anna", token);
        // Ten minutes from now, cut to whole seconds. For example, now at 1_000_000_123 ms gives
        // 1_000_000 s, plus 600 gives 1_000_600 s, which is 1_000_600_000 ms.
        long start = (System.currentTimeMillis() / 1000 + 600) * 1000;
        // The start is also sent as text, formatted in the default zone.
        String startText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(start));

        // As the programme's reminder button sends it.
        new ReminderTask(backend.listener).toggleReminder("1_" + start, "ch-101", "Weather", startText);
        // The finished reminder task, which must have succeeded and put the reminder in the store
        // and on the server.
        Task set = backend.next();

        assertTrue(set.isSuccessful());
        assertNotNull(store().find("1_" + start));
        assertTrue(listed().contains("\"tpProgramId\":\"1_" + start + "\""));
        Intent alert;
        // Skips any other started services until one carries the add flag 1. When none is left,
        // alert is null and the assertNotNull below fails.
        do {
            alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (alert != null && alert.getIntExtra("PARSE_NOTIFICAITON_ADD_REMINDER", 0) != 1);
        assertNotNull(alert);
        // Five minutes before the start: 1_000_600_000 less 300000 gives 1_000_300_000.
        assertEquals(start - 300000L, alert.getLongExtra("PARSE_NOTIFICAITON_TIME_PARAM_NAME", 0));
        assertTrue(alert.getStringExtra("com.parse.Data").contains("\"channelId\": \"ch-101\""));

        // The alert is posted on a channel the app has made, so it shows.
        Notification notification = alert.getParcelableExtra("PARSE_NOTIFICATION");
        // The notification's channel must exist once NotificationsService has been created; the
        // service is destroyed after the check.
        ServiceController<NotificationsService> poster = Robolectric.buildService(NotificationsService.class).create();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        poster.destroy();
        // Tapping it opens the programme's details, once anna's channels are loaded.
        backend.run(TaskGetTvChannels.getInstance(backend.listener));
        // Reopens the app with the intent saved in the notification's content intent.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        BackendRule.runUntil(() -> opened.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1") != null);
        Bundle details = ((MvpFragment) opened.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1")).getState();
        // The details fragment's state carries the reminder's channel and its exact start in
        // milliseconds.
        assertEquals("ch-101", details.getString("DATA_CHANNEL_ID"));
        assertEquals(start, details.getLong("DATA_PROGRAM_START_TIME"));
        activity.finish();
    }

    @Test
    public void deletingAReminderRemovesItOnTheStandIn() throws Exception {
        BackendRule.signIn("anna", token);
        listed("tpProgramId", "1_100", "tpChannelId", "ch-101", "tpProgramTitle", "Weather", "startTime", "2026-12-15 10:00:00");
        listed("tpProgramId", "2_200", "tpChannelId", "ch-102", "tpProgramTitle", "Cartoon Hour", "startTime", "2026-12-15 11:00:00");
        ReminderTask task = new ReminderTask(backend.listener);
        // refresh(true) fetches the two reminders seeded on the server into the store.
        task.refresh(true);
        backend.next();
        assertEquals(2, store().size());

        task.deleteReminder("1_100");
        assertTrue(backend.next().isSuccessful());

        assertNull(store().find("1_100"));
        // The start sent as "2026-12-15 11:00:00" is kept in the store as "2026-12-15T11:00:00".
        assertEquals("2026-12-15T11:00:00", store().find("2_200").getStartTime());
        assertFalse(listed().contains("1_100"));
        assertTrue(listed().contains("2_200"));
    }

    @Test
    public void aRequestWithAnotherAccountsTokenFailsAndLeavesTheListAlone() throws Exception {
        // The reminder is seeded under anna's token, and the app is then signed in as ben.
        listed("tpProgramId", "1_100", "tpChannelId", "ch-101", "tpProgramTitle", "Weather", "startTime", "2026-12-15 10:00:00");
        BackendRule.signIn("ben", Sessions.open("ben"));

        new ReminderTask(backend.listener).deleteAllReminders();

        // Delete all with ben's session fails, and anna's reminder stays on the server.
        assertTrue(backend.next().hasError());
        assertTrue(listed().contains("1_100"));
    }

    @Test
    public void aReminderThatCannotBeSetLeavesTheButtonAsItWas() {
        // Signed out, the button's action ends in "error".
        AuthData.loadCurrent().setAnonymous(true);
        ReminderIconView icon = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.program_row, null)
                .findViewById(R.id.reminder_btn);
        ProgramInfo program = new ProgramInfo("ch-101");
        // A program with no id besides its channel; after the failed click it must not be active.
        icon.bind(new Video(), program, ProgramActionHandler.ActionType.Reminder);

        icon.performClick();
        assertFalse(program.isActive());
    }

    /** My stuff's reminders page, opened on anna's three reminders. */
    private MainActivity openTheList() throws Exception {
        // Seeds three reminders. The app is started before signing in, and the page waits until
        // Late News is shown once, so all three have loaded.
        listed("tpProgramId", "1_100", "tpChannelId", "ch-101", "tpProgramTitle", "Weather", "startTime", "2026-12-15 10:00:00");
        listed("tpProgramId", "2_200", "tpChannelId", "ch-102", "tpProgramTitle", "Cartoon Hour", "startTime", "2026-12-15 11:00:00");
        listed("tpProgramId", "3_300", "tpChannelId", "ch-101", "tpProgramTitle", "Late News", "startTime", "2026-12-15 12:00:00");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackendRule.runUntil(() -> activity.getFragment() != null);
        BackendRule.signIn("anna", token);
        // Tab 2 is My stuff, and sub-tab 1 within it is the reminders page.
        activity.getController().selectTab(2, true);
        BackendRule.runUntil(() -> activity.getFragment() instanceof MyStuffFragment2);
        ((MyStuffFragment2) activity.getFragment()).setActiveTab(1);
        BackendRule.runUntil(() -> BackendRule.shown(activity.getWindow().getDecorView(), "Late News").size() == 1);
        return activity;
    }

    @Test
    public void theOpenListFollowsADeleteFromTheWatchAndItsOwnDeleteAll() throws Exception {
        MainActivity activity = openTheList();
        View window = activity.getWindow().getDecorView();
        // WearService is created so that it receives the watch's data item. The item asks for
        // 2_200 (Cartoon Hour) to be deleted.
        ServiceController<WearService> phone = Robolectric.buildService(WearService.class).create();
        GoogleApiClient watch = new GoogleApiClient.Builder(activity).addApi(Wearable.API).build();
        watch.connect();
        shadowOf(Looper.getMainLooper()).idle();
        PutDataMapRequest delete = PutDataMapRequest.create("/WEAR_DELETE_REMINDER_REQUEST");
        delete.getDataMap().putString("programId", "2_200");
        Wearable.DataApi.putDataItem(watch, delete.asPutDataRequest());
        // The open page must drop Cartoon Hour and keep Late News without being reopened.
        BackendRule.runUntil(() -> BackendRule.shown(window, "Cartoon Hour").isEmpty()
                && BackendRule.shown(window, "Late News").size() == 1);
        assertEquals(0, BackendRule.shown(window, "Cartoon Hour").size());
        assertEquals(1, BackendRule.shown(window, "Late News").size());

        // view_action deletes all; afterwards the page shows its empty text and the server lists
        // no reminders.
        activity.findViewById(R.id.view_action).performClick();
        BackendRule.runUntil(() -> !BackendRule.shown(window, "You have no reminders.").isEmpty());
        assertEquals(1, BackendRule.shown(window, "You have no reminders.").size());
        assertFalse(listed().contains("tpProgramId"));
        phone.destroy();
    }

    @Test
    public void aDeleteAllThatFailsShowsTheListAgain() throws Exception {
        MainActivity activity = openTheList();
        RemindersFragment list = (RemindersFragment) ((MyStuffFragment2) activity.getFragment()).getChildFragmentManager()
                .getFragments().stream().filter(page -> page instanceof RemindersFragment).findFirst().get();
        String ben = Sessions.open("ben");
        // The page's task is replaced so that delete all is sent with ben's token.
        list.refreshTask = new ReminderTask(list) {
            @Override
            public void deleteAllReminders() {
                // Sent with another account's session, which the stand-in refuses.
                try {
                    // anna is signed in again after the call, so only the delete goes out with the
                    // wrong session. The override cannot throw checked exceptions, so any from
                    // signIn are wrapped in a RuntimeException.
                    BackendRule.signIn("anna", ben);
                    super.deleteAllReminders();
                    BackendRule.signIn("anna", token);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        activity.findViewById(R.id.view_action).performClick();

        View window = activity.getWindow().getDecorView();
        // After the refused delete, the page shows the list again, and the server still has 3_300.
        BackendRule.runUntil(() -> BackendRule.shown(window, "Late News").size() == 1);
        assertEquals(1, BackendRule.shown(window, "Late News").size());
        assertTrue(listed().contains("3_300"));
    }

    @Test
    public void deleteAllOnAPageOpenedOfflineWorksOnceTheNetworkIsBack() throws Exception {
        listed("tpProgramId", "1_100", "tpChannelId", "ch-101", "tpProgramTitle", "Weather", "startTime", "2026-12-15 10:00:00");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackendRule.runUntil(() -> activity.getFragment() != null);
        BackendRule.signIn("anna", token);
        activity.getController().selectTab(2, true);
        BackendRule.runUntil(() -> activity.getFragment() instanceof MyStuffFragment2);
        // The reminders page is opened with no active network. The network is restored before the
        // tap, so delete all has to work from a page that loaded offline.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((MyStuffFragment2) activity.getFragment()).setActiveTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(network);

        activity.findViewById(R.id.view_action).performClick();
        View window = activity.getWindow().getDecorView();
        BackendRule.runUntil(() -> !BackendRule.shown(window, "You have no reminders.").isEmpty());
        assertEquals(1, BackendRule.shown(window, "You have no reminders.").size());
        assertFalse(listed().contains("tpProgramId"));
    }

    @Test
    public void deleteAllFromTheToolBarEmptiesTheListOnce() throws Exception {
        MainActivity activity = openTheList();
        RemindersFragment list = (RemindersFragment) ((MyStuffFragment2) activity.getFragment()).getChildFragmentManager()
                .getFragments().stream().filter(page -> page instanceof RemindersFragment).findFirst().get();
        // A one-element array, so the anonymous subclass can count calls.
        int[] sent = {0};
        list.refreshTask = new ReminderTask(list) {
            @Override
            public void deleteAllReminders() {
                sent[0]++;
                super.deleteAllReminders();
            }
        };
        // Picks delete from the tool bar, which asks for confirmation in the DialogView dialog.
        // The positive button then sends the request.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.grid_delete));
        shadowOf(Looper.getMainLooper()).idle(); // the question takes the place of the first start's Facebook prompt
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogView")).getDialog()
                .findViewById(R.id.item_button_pozitive).performClick();

        View window = activity.getWindow().getDecorView();
        BackendRule.runUntil(() -> !BackendRule.shown(window, "You have no reminders.").isEmpty());
        assertEquals(1, BackendRule.shown(window, "You have no reminders.").size());
        // Exactly one request, although the flow passes through both the menu and the dialog.
        assertEquals(1, sent[0]);
        assertFalse(listed().contains("tpProgramId"));
    }
}
