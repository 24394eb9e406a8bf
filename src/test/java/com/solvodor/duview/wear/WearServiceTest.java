/*
 * Opens a backend session for anna, seeds the static MvpObject2 caches and creates WearService. A
 * GoogleApiClient then plays the watch on the data layer. Each test puts a request item at a path
 * and collects the phone's reply from the data items that change at the expected reply path. The
 * reminder tests also read and write the backend's /reminders endpoint directly to set up data and
 * to confirm deletions.
 */
package com.solvodor.duview.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;

/** The phone's side of the watch link: each watch request, put on the data layer, gets its reply. */
@RunWith(RobolectricTestRunner.class)
public class WearServiceTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    private String token;
    private ServiceController<WearService> service;
    private GoogleApiClient watch;
    /**
     * The data listener fills this list while the test thread reads it, hence the synchronized
     * wrapper.
     */
    private final List<DataMap> replies = Collections.synchronizedList(new ArrayList<>());
    private String replyPath;
    /**
     * Keeps only items whose path equals replyPath, so the request the test itself puts never
     * counts as a reply.
     */
    private final DataApi.DataListener watchListener = events -> {
        for (DataEvent event : events) {
            if (event.getDataItem().getUri().getPath().equals(replyPath)) {
                replies.add(DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
            }
        }
    };

    @Before
    public void connect() throws Exception {
        // Times such as "2026-12-15 10:00:00" carry no zone, so the default is fixed for the run.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        token = Sessions.open("anna");
        BackendRule.signIn("anna", token);
        AuthData.loadCurrent().setFavoritesEnabled(false);
        MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels"));
        // An empty reminders object goes into the cache, so reminders come from the backend rather
        // than from an earlier test.
        MvpObject2.putCached("MvpRemindersObject", new MvpObject2());
        // An earlier test's channel map (a static cache) would skip this account's channel load.
        MvpObject2.putCached(AppUtils.getConfigValue("channels.map"), new MvpObject2());
        service = Robolectric.buildService(WearService.class).create();
        watch = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
        watch.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is added after the main looper has run, once connect() has had its chance
        // to finish.
        Wearable.DataApi.addListener(watch, watchListener);
    }

    @After
    public void close() {
        // Removed before the service goes, so a late reply cannot reach a test that has already
        // ended.
        Wearable.DataApi.removeListener(watch, watchListener);
        service.destroy();
    }

    /** The watch puts a request; the phone's reply on replyPath comes back. */
    private DataMap ask(String path, String key, String value, String replyPath) throws Exception {
        // The path is set and old replies cleared before the put, so a reply cannot arrive
        // unfiltered.
        this.replyPath = replyPath;
        replies.clear();
        PutDataMapRequest request = PutDataMapRequest.create(path);
        // A fresh nanoTime makes every request item differ; the data layer only reports items that
        // change, so repeating an identical request would raise no event.
        request.getDataMap().putLong("WEAR_REMINDER_REQUEST", System.nanoTime());
        if (key != null) {
            request.getDataMap().putString(key, value);
        }
        Wearable.DataApi.putDataItem(watch, request.asPutDataRequest());
        BackendRule.await(() -> !replies.isEmpty());
        // await gives up without failing, so an empty list here means the phone never answered.
        assertFalse(path + " answered", replies.isEmpty());
        return replies.get(0);
    }

    /** anna's reminders on the stand-in, straight from its service; with a programme, sets one first. */
    private String remindersOnTheStandIn(String programId) throws Exception {
        // With a null programId the query only lists anna's reminders; with one, it also sets a
        // reminder for that programme on ch-101.
        String query = "?tpUserToken=" + token + "&tpUserID=1001" + (programId == null ? ""
                : "&tpProgramId=" + programId + "&tpChannelId=ch-101&tpProgramTitle=Weather&startTime=2026-12-15%2010:00:00");
        try (InputStream in = new URL(backend.getBaseUrl() + "/reminders" + query).openStream()) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static List<String> values(DataMap reply, String list, String key) {
        List<String> values = new ArrayList<>();
        for (DataMap entry : reply.getDataMapArrayList(list)) {
            values.add(entry.getString(key));
        }
        return values;
    }

    @Test
    public void theWatchGetsTheAccountsRemindersAndDeletesOne() throws Exception {
        remindersOnTheStandIn("1_100");
        remindersOnTheStandIn("2_200");

        // The listed reply must carry the session token and both programmes set above, in that
        // order.
        DataMap listed = ask("/WEAR_REMINDER_REQUEST", null, null, "/WEAR_REMINDER_RESPONSE");
        assertEquals(token, listed.getString("token"));
        assertEquals(List.of("1_100", "2_200"), values(listed, "reminders", "programId"));

        // The delete reply comes on the same response path, holding the reminders left after the
        // deletion.
        DataMap left = ask("/WEAR_DELETE_REMINDER_REQUEST", "programId", "1_100", "/WEAR_REMINDER_RESPONSE");
        assertEquals(List.of("2_200"), values(left, "reminders", "programId"));
        // Asking the backend itself shows the deletion reached it, not just the reply.
        assertFalse(remindersOnTheStandIn(null).contains("1_100"));
    }

    @Test
    public void onNowIsAnsweredWithTheProgrammesAiringNow() throws Exception {
        DataMap onNow = ask("/WEAR_NOW_REQUEST", null, null, "/WEAR_ON_NOW_RESPONSE");

        // Taken after the reply, so every programme in it must have started by now and not yet
        // ended.
        long now = System.currentTimeMillis();
        List<DataMap> programmes = onNow.getDataMapArrayList("WEAR_ON_NOW_LIST_PARAM");
        String feedId = "http://data.feed.example/media/data/Media/";
        // Channel ids come back as full feed URLs, one per channel in this order.
        assertEquals(List.of(feedId + "ch-101", feedId + "ch-102", feedId + "ch-103"),
                values(onNow, "WEAR_ON_NOW_LIST_PARAM", "channelId"));
        for (DataMap programme : programmes) {
            // A missing start defaults to 0 and passes; a missing end defaults to 0 and fails.
            assertTrue(programme.getString("title"), programme.getLong("startDateTime", 0) <= now
                    && now < programme.getLong("endDateTime", 0));
        }
    }

    @Test
    public void aReminderOpenedOnTheWatchOpensItsChannelInTheGuide() throws Exception {
        // No reply is expected, and a path that no item uses keeps the listener from collecting
        // anything.
        replyPath = "none";
        PutDataMapRequest open = PutDataMapRequest.create("/REMINDER_WEAR_OPEN_REMINDER");
        open.getDataMap().putString("channelId", "ch-101");
        open.getDataMap().putString("startDateTime", "2026-12-15 10:00:00");
        Wearable.DataApi.putDataItem(watch, open.asPutDataRequest());
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started with a JSON string under "com.parse.Data", naming the channel
        // and the "Guide" menu.
        JSONObject data = new JSONObject(started.getStringExtra("com.parse.Data"));
        assertEquals("ch-101", data.getString("channelId"));
        assertEquals("Guide", data.getString("menuName"));
    }
}
