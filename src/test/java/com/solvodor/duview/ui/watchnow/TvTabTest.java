package com.solvodor.duview.ui.watchnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpOnNowNext;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private BackendServer server;
    private final List<Task> finished = new ArrayList<>();
    private final ResultListener listener = (task, cancelled) -> finished.add(task);

    @Before
    public void signInAnna() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, server.getBaseUrl());
        AuthData auth = AuthData.loadCurrent();
        auth.readJson(new JSONObject().put("signInResponse", new JSONObject()
                .put("userName", "anna").put("token", Sessions.open("anna"))), null);
        auth.setAnonymous(false);
        auth.setFavoritesEnabled(false);
        MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels"));
    }

    @After
    public void stopBackend() {
        server.stop();
        System.clearProperty(AppConfig.BACKEND_PROPERTY);
    }

    /** Feed ids are addresses ending in the item's own id. */
    private static final String FEED_ID = "http://data.feed.example/media/data/Media/";

    private Task run(Task task) throws InterruptedException {
        task.execute();
        for (int i = 0; i < 500 && !finished.contains(task); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("task finished", finished.contains(task));
        return task;
    }

    private Task loadChannels() throws InterruptedException {
        finished.clear();
        return run(TaskGetTvChannels.getInstance(listener));
    }

    private static List<String> ids(MvpPage<Video> page) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < page.getSize(); i++) {
            ids.add(page.getItem(i).getMediaId());
        }
        return ids;
    }

    @Test
    public void onNowListsEachChannelWithTheProgrammeAiringNow() throws Exception {
        loadChannels();
        Task task = run(WhatsOnNowTask.getInstance(listener));

        MvpOnNowNext onNow = ((MvpObject2) task.getResult()).getValue();
        List<String> channels = new ArrayList<>();
        for (MvpOnNowNext.MvpOnNowNextChannel channel : onNow.getMatchedChannels()) {
            channels.add(channel.getChannelId().replace(FEED_ID, ""));
            ProgramInfo now = channel.getNowPlaying();
            assertTrue(channel.getChannelId() + " airs " + now.getTitle() + " now", now.isLive());
            assertFalse(now.getTitle().isEmpty());
        }
        assertEquals(Arrays.asList("ch-101", "ch-102", "ch-103"), channels);
    }

    @Test
    public void favouritesOnlyLeavesJustTheFavourites() throws Exception {
        loadChannels();
        Map<String, Video> channels = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map")).getValue();
        Video family = channels.get(FEED_ID + "ch-102");
        ChannelRecordClickListener favourite = new ChannelRecordClickListener(null, family, "ch-102");
        List<String> states = new ArrayList<>();
        favourite.setListener(new ChannelRecordClickListener.Listener() {
            @Override public void onFinished(Object source, String method) { states.add(method); }
            @Override public void onReset() { }
            @Override public void onStarted(Object source, String method) { }
        });
        favourite.onClick(new View(RuntimeEnvironment.getApplication()));
        for (int i = 0; i < 500 && states.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("post"), states);

        AuthData.loadCurrent().setFavoritesEnabled(true);
        loadChannels();
        loadChannels(); // the favourites of the first run are applied by the next
        MvpPage<Video> shown = MvpObject2.getCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels")).getValue();
        assertEquals(Arrays.asList("ch-102"), ids(shown));
    }

    @Test
    public void guideShowsAChannelsProgrammesOfTheDayInTimeOrder() throws Exception {
        Task task = run(new EpgProgramsTask(listener, "ch-101", new Date(), EpgChannelsList.totalWidth));

        ChannelSchedule schedule = ((MvpObject2) task.getResult()).getValue();
        assertEquals(24, schedule.getProgramCount());
        assertEquals("Morning News", schedule.getProgram(0).getTitle());
        for (int i = 1; i < schedule.getProgramCount(); i++) {
            assertEquals(schedule.getProgram(i - 1).getPublishedEnd(), schedule.getProgram(i).getPublishedStart());
        }
        assertNotNull(schedule.getCurrentProgram());
    }

    @Test
    public void aChannelOutsideTheAccountsPackagesIsRefused() throws Exception {
        Task task = loadChannels();

        assertEquals(Arrays.asList("ch-101", "ch-102", "ch-103"), ids(((MvpObject2) task.getResult()).getValue()));
        AuthData auth = AuthData.loadCurrent();
        Map<String, Video> all = auth.getChannelMap();
        assertTrue(Collections.disjoint(all.get(FEED_ID + "ch-201").getPackages(), auth.getActiveSubscriptions()));
        assertFalse(Collections.disjoint(all.get(FEED_ID + "ch-101").getPackages(), auth.getActiveSubscriptions()));
    }
}
