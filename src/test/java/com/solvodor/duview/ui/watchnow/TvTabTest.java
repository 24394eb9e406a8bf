/*
 * Drives the TV tab's loaders and views with anna signed in: the channel list, what is on now, the
 * guide's schedules, the favourite buttons and the package check. Before each test the default
 * time zone is set to UTC, the cached feeds are emptied, and AuthData gets anna's fresh session
 * with favourites filtering off. Most tests call loadChannels first, because on-now, the favourite
 * buttons and the channel map work on the cached objects that run fills. The favourite tests hold
 * their listener in a local and poll with BackendRule.await until it has been called.
 */
package com.solvodor.duview.ui.watchnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ChannelList;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpOnNowNext;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.uirevamp.onnow.OnNowProgramItemView;
import com.solvodor.duview.uirevamp.uicomponents.FavIconView;
import com.solvodor.duview.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The TV tab's loaders against the backend stand-in, signed in as anna (basic package only). */
@RunWith(RobolectricTestRunner.class)
public class TvTabTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void signInAnna() throws Exception {
        // The schedule times in the JSON below carry no offset, so a fixed UTC zone makes them,
        // and the day they fall on, read the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The cached feeds live as long as the process; each test starts from the empty cache
        // that the app's Clear cache leaves, so no channel keeps a favourite mark of another test.
        AppUtils.invalidateCache();
        // Fills the current AuthData from a sign-in answer carrying anna's name and a token just
        // opened for her. setAnonymous(false) below then marks the account as signed in.
        AuthData auth = AuthData.loadCurrent();
        auth.readJson(new JSONObject().put("signInResponse", new JSONObject()
                .put("userName", "anna").put("token", Sessions.open("anna"))), null);
        auth.setAnonymous(false);
        // Favourites filtering starts off, so a channel run lists every channel.
        // favouritesOnlyLeavesJustTheFavourites turns it on partway through.
        auth.setFavoritesEnabled(false);
        MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels"));
    }

    /** Feed ids are addresses ending in the item's own id. */
    private static final String FEED_ID = "http://data.feed.example/media/data/Media/";

    private Task loadChannels() throws InterruptedException {
        // One test calls loadChannels twice, so the tasks the rule recorded as finished in the
        // first run are cleared before the next run.
        backend.finished.clear();
        return backend.run(TaskGetTvChannels.getInstance(backend.listener));
    }

    private static List<String> ids(MvpPage<Video> page) {
        List<String> ids = new ArrayList<>();
        // Collects getMediaId for each item in page order, so the assertions also check the order
        // the page shows.
        for (int i = 0; i < page.getSize(); i++) {
            ids.add(page.getItem(i).getMediaId());
        }
        return ids;
    }

    @Test
    public void onNowListsEachChannelWithTheProgrammeAiringNow() throws Exception {
        // The channels are loaded first; WhatsOnNowTask's answer is read through
        // getMatchedChannels, that is, on-now entries matched to the loaded channels.
        loadChannels();
        Task task = backend.run(WhatsOnNowTask.getInstance(backend.listener));

        MvpOnNowNext onNow = ((MvpObject2) task.getResult()).getValue();
        List<String> channels = new ArrayList<>();
        for (MvpOnNowNext.MvpOnNowNextChannel channel : onNow.getMatchedChannels()) {
            // Strips FEED_ID so the ids compare short: FEED_ID + "ch-101" becomes "ch-101".
            channels.add(channel.getChannelId().replace(FEED_ID, ""));
            ProgramInfo now = channel.getNowPlaying();
            assertTrue(channel.getChannelId() + " airs " + now.getTitle() + " now", now.isLive());
            assertFalse(now.getTitle().isEmpty());
        }
        assertEquals(Arrays.asList("ch-101", "ch-102", "ch-103"), channels);
    }

    @Test
    public void onNowAnswersWhenItCannotLoadOffline() throws Exception {
        loadChannels();
        // The backend is stopped and the active network cleared, so the task has no way to load.
        // The test only asks that it ends with an error rather than never answering.
        backend.stop();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        assertTrue(backend.run(WhatsOnNowTask.getInstance(backend.listener)).hasError());
    }

    @Test
    public void anOnNowRowLeavesItsTextsTheWidthBesideTheImage() {
        OnNowProgramItemView row = new OnNowProgramItemView(RuntimeEnvironment.getApplication());
        // Measures at exactly 480 pixels wide with a free height, then lays the row out at the
        // height it asked for.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 480, row.getMeasuredHeight());

        View image = row.findViewById(R.id.item_image);
        View title = row.findViewById(R.id.item_title);
        // The image fills the whole width of its parent.
        assertEquals(image.getWidth(), ((View) image.getParent()).getWidth());
        // The title must be wider than what is left of 480 after the image, the favourite button
        // and 50 pixels. For example, a 160-pixel image and a 48-pixel button need a title wider
        // than 222.
        assertTrue(title.getWidth() > 480 - image.getWidth() - row.findViewById(R.id.channel_favorite).getWidth() - 50);
    }

    @Test
    public void favouritesOnlyLeavesJustTheFavourites() throws Exception {
        loadChannels();
        // channels.map is keyed by the full feed id, so ch-102 is looked up as FEED_ID + "ch-102".
        Map<String, Video> channels = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map")).getValue();
        Video family = channels.get(FEED_ID + "ch-102");
        ChannelRecordClickListener favourite = new ChannelRecordClickListener(null, family, "ch-102");
        List<String> states = new ArrayList<>();
        // The click listener keeps its listener weakly, so the test holds it until the answer.
        ChannelRecordClickListener.Listener row = new ChannelRecordClickListener.Listener() {
            @Override public void onFinished(Object source, String method) { states.add(method); }
            @Override public void onReset() { }
            @Override public void onStarted(Object source, String method) { }
        };
        favourite.setListener(row);
        favourite.onClick(new View(RuntimeEnvironment.getApplication()));
        BackendRule.await(() -> !states.isEmpty());
        // Without the fence, row could be collected after its last use at setListener. The answer
        // would then find no listener and states would stay empty.
        Reference.reachabilityFence(row);
        // The cache was emptied before the test, so ch-102 was not marked as a favourite and the
        // tap adds it with "post".
        assertEquals(Arrays.asList("post"), states);

        // With filtering on, the next runs keep only the account's favourites.
        AuthData.loadCurrent().setFavoritesEnabled(true);
        loadChannels();
        // The first run stores the favourites (their request may end after the run's channels),
        // and the next run applies them.
        MvpObject2 favourites = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.favorites"));
        // Waits until the stored favourites hold ch-102's content id before the second run, which
        // is the one expected to filter by them.
        BackendRule.await(() -> favourites.getValue() != null && ((ChannelList) favourites.getValue()).contains(family.getContentId()));
        loadChannels();
        // After the second run, the filtered channels feed holds only ch-102.
        MvpPage<Video> shown = MvpObject2.getCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels")).getValue();
        assertEquals(Arrays.asList("ch-102"), ids(shown));
    }

    @Test
    public void aFavouriteThatCannotReachTheServerIsReportedAsAnError() throws Exception {
        loadChannels();
        Map<String, Video> channels = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map")).getValue();
        ChannelRecordClickListener favourite = new ChannelRecordClickListener(null, channels.get(FEED_ID + "ch-102"), "ch-102");
        List<String> states = new ArrayList<>();
        ChannelRecordClickListener.Listener row = new ChannelRecordClickListener.Listener() {
            @Override public void onFinished(Object source, String method) { states.add(method); }
            @Override public void onReset() { }
            @Override public void onStarted(Object source, String method) { }
        };
        favourite.setListener(row);
        // The backend is stopped after the listener is set and before the tap, so the request
        // itself fails. The listener gets "error" rather than "post".
        backend.stop();

        favourite.onClick(new View(RuntimeEnvironment.getApplication()));
        BackendRule.await(() -> !states.isEmpty());
        assertEquals(Arrays.asList("error"), states);
    }

    @Test
    public void aFavouriteTappedBeforeTheFavouritesHaveLoadedIsSaved() throws Exception {
        loadChannels();
        Map<String, Video> channels = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map")).getValue();
        Video family = channels.get(FEED_ID + "ch-102");
        // Clearing the stored favourites makes the tap happen as if their list had not arrived
        // yet. The tap must still post, and the channel must end up selected.
        MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.favorites")).setValue(null);

        assertEquals(Arrays.asList("post"), tapFavourite(family));
        assertTrue(family.isSelected());
    }

    @Test
    public void aFavouriteTappedWithCustomFavouritesOnJoinsTheFavourites() throws Exception {
        loadChannels();
        Map<String, Video> channels = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map")).getValue();
        Video family = channels.get(FEED_ID + "ch-102");
        // The run's favourites request may end after the run: its (empty) list is the one to join.
        MvpObject2 stored = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.favorites"));
        // The test keeps this very list object, so after the tap it can see family added to it:
        // size 1, with family at index 0.
        BackendRule.await(() -> stored.getValue() != null);
        ChannelList favourites = stored.getValue();
        // With setFavoritesFlag(true), the tap is expected to add the channel to the stored list
        // itself.
        AuthData.loadCurrent().setFavoritesFlag(true);

        assertEquals(Arrays.asList("post"), tapFavourite(family));
        assertEquals(1, favourites.size());
        assertEquals(family, favourites.getItem(0));
    }

    /** Taps the favourite button of the channel's guide row; gives the request methods that ended. */
    private static List<String> tapFavourite(Video channel) throws InterruptedException {
        List<String> states = new ArrayList<>();
        // The button keeps its listener weakly, so it is held here until the answer.
        ChannelRecordClickListener.Listener row = new ChannelRecordClickListener.Listener() {
            @Override public void onFinished(Object source, String method) { states.add(method); }
            @Override public void onReset() { }
            @Override public void onStarted(Object source, String method) { }
        };
        // Inflates the guide row layout and binds its FavIconView to the channel, so the click
        // goes through the view's own handling rather than a listener built by the test.
        FavIconView favourite = ((FavIconView) View.inflate(RuntimeEnvironment.getApplication(), R.layout.epg_channel, null)
                .findViewById(R.id.channel_favorite)).bind(channel);
        favourite.setActionCompletedListener(row);
        favourite.performClick();
        BackendRule.await(() -> !states.isEmpty());
        // Holds row past the wait, for the same reason as in
        // favouritesOnlyLeavesJustTheFavourites.
        Reference.reachabilityFence(row);
        return states;
    }

    @Test
    public void guideShowsAChannelsProgrammesOfTheDayInTimeOrder() throws Exception {
        // Asks for ch-101's programmes on today's date, at the guide's full width.
        Task task = backend.run(new EpgProgramsTask(backend.listener, "ch-101", new Date(), EpgChannelsList.totalWidth));

        ChannelSchedule schedule = ((MvpObject2) task.getResult()).getValue();
        // Today's schedule for ch-101 has 24 programmes and starts with Morning News. The loop
        // checks that each programme ends exactly where the next one starts, so there are no gaps
        // or overlaps. getCurrentProgram must find one because the day is today.
        assertEquals(24, schedule.getProgramCount());
        assertEquals("Morning News", schedule.getProgram(0).getTitle());
        for (int i = 1; i < schedule.getProgramCount(); i++) {
            assertEquals(schedule.getProgram(i - 1).getPublishedEnd(), schedule.getProgram(i).getPublishedStart());
        }
        assertNotNull(schedule.getCurrentProgram());
    }

    @Test
    public void aDaysScheduleIsFilledFromDayStartAndFreeOfOverlaps() throws Exception {
        // Noon to 2 pm, 1 pm to 3 pm, and one of the next day.
        ChannelSchedule schedule = new ChannelSchedule();
        schedule.readJson(new JSONObject("{\"Channel\": {\"Program\": ["
                + "{\"ProgramId\": \"p1\", \"PublishedStartTime\": \"2026-03-02T12:00:00\", \"PublishedEndTime\": \"2026-03-02T14:00:00\"},"
                + "{\"ProgramId\": \"p2\", \"PublishedStartTime\": \"2026-03-02T13:00:00\", \"PublishedEndTime\": \"2026-03-02T15:00:00\"},"
                + "{\"ProgramId\": \"p3\", \"PublishedStartTime\": \"2026-03-03T01:00:00\", \"PublishedEndTime\": \"2026-03-03T02:00:00\"}]}}"), null);
        // Uses the day of p1's start, 2 March in UTC, so p3 on 3 March lies outside it.
        schedule.setDay(new Date(schedule.getProgram(0).getPublishedStart()));

        List<String> ids = new ArrayList<>();
        for (int i = 0; i < schedule.getProgramCount(); i++) {
            ids.add(schedule.getProgram(i).getProgramId());
        }
        // An empty item fills midnight to noon, then come p1 and p2, and another empty item
        // follows p2. p3 of the next day is left out.
        assertEquals(Arrays.asList("", "p1", "p2", ""), ids);
        // p1 and p2 overlapped from 13:00 to 14:00. After the overlap is taken out, p1 ends
        // exactly where p2 starts; the test does not say which of the two times is kept.
        assertEquals(schedule.getProgram(2).getPublishedStart(), schedule.getProgram(1).getPublishedEnd());
    }

    @Test
    public void aChannelOutsideTheAccountsPackagesIsRefused() throws Exception {
        Task task = loadChannels();

        // The loaded list has ch-101 to ch-103 and not ch-201, although the channel map below has
        // ch-201.
        assertEquals(Arrays.asList("ch-101", "ch-102", "ch-103"), ids(((MvpObject2) task.getResult()).getValue()));
        AuthData auth = AuthData.loadCurrent();
        Map<String, Video> all = auth.getChannelMap();
        // ch-201's packages share none with anna's active subscriptions, while ch-101's share at
        // least one, so the refusal follows from the packages.
        assertTrue(Collections.disjoint(all.get(FEED_ID + "ch-201").getPackages(), auth.getActiveSubscriptions()));
        assertFalse(Collections.disjoint(all.get(FEED_ID + "ch-101").getPackages(), auth.getActiveSubscriptions()));
    }
}
