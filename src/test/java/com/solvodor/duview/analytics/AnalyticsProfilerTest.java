package com.solvodor.duview.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.SingleMediaTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The profiler's events: hits on the Google Analytics tracker and the watched categories sent to the filter service. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsProfilerTest {

    private BackendServer server;

    @Before
    public void signIn() throws Exception {
        server = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, server.getBaseUrl());
        AuthData auth = new AuthData();
        auth.readJson(new JSONObject("{\"signInResponse\": {\"userName\": \"anna\", \"userId\": \"1001\", \"token\": \"t\"}}"), null);
        auth.publish();
    }

    @After
    public void stopBackend() {
        server.stop();
        System.clearProperty(AppConfig.BACKEND_PROPERTY);
    }

    private static List<Map<String, String>> hits() {
        return GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getSentHits();
    }

    @Test
    public void aScreenViewReachesTheTracker() {
        AnalyticsProfiler.PROFILER.trackScreenView("Guide");

        Map<String, String> hit = hits().get(hits().size() - 1);
        assertEquals("screenview", hit.get("&t"));
        assertEquals("Guide", hit.get("&cd"));
    }

    @Test
    public void aStreamedItemsCategoriesReachTheFilterService() throws Exception {
        MvpObject2 holder = MvpObject2.getOrCreateCached("media.vod-2");
        SingleMediaTask load = new SingleMediaTask("vod-2", "media.vod-2");
        load.execute();
        for (int i = 0; i < 500 && holder.getValue() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Video video = holder.getValue();

        AnalyticsProfiler.PROFILER.trackMediaStreamed(video);

        JSONArray filters = new JSONArray();
        for (int i = 0; i < 500 && filters.length() == 0; i++) {
            Thread.sleep(10);
            try (InputStream in = new URL(server.getBaseUrl() + "/filter?userid=1001").openStream()) {
                filters = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("filters");
            }
        }
        assertEquals(3, filters.length());
        assertEquals("Crime", filters.getJSONObject(2).getString("name"));
        assertEquals("filter", filters.getJSONObject(2).getString("scheme"));
        // One tag event a category follows the streamed event.
        assertTrue(hits().get(hits().size() - 1).get("&el").equals("Crime"));
    }
}
