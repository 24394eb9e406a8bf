/*
 * Signs a user in before each test, then drives the analytics profiler and checks what it sent. It
 * reads the tracker hits recorded by the analytics instance and the filter list the local backend
 * serves for the signed-in user id. The streamed-item test first loads a media item through the
 * backend into a cached holder and hands the loaded video to the profiler.
 */
package com.solvodor.duview.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.google.android.gms.analytics.GoogleAnalytics;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.SingleMediaTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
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

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void signIn() throws Exception {
        AuthData auth = new AuthData();
        // User id 1001 is the one the filter query below asks for.
        auth.readJson(new JSONObject("{\"signInResponse\": {\"userName\": \"anna\", \"userId\": \"1001\", \"token\": \"t\"}}"), null);
        auth.publish();
    }

    private static List<Map<String, String>> hits() {
        return GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getSentHits();
    }

    @Test
    public void aScreenViewReachesTheTracker() {
        AnalyticsProfiler.PROFILER.trackScreenView("Guide");

        // The most recent hit is taken as the one this screen view sent.
        Map<String, String> hit = hits().get(hits().size() - 1);
        assertEquals("screenview", hit.get("&t"));
        assertEquals("Guide", hit.get("&cd"));
    }

    @Test
    public void aStreamedItemsCategoriesReachTheFilterService() throws Exception {
        MvpObject2 holder = MvpObject2.getOrCreateCached("media.vod-2");
        SingleMediaTask load = new SingleMediaTask("vod-2", "media.vod-2");
        load.execute();
        // The task fills the cached holder; this waits until its value is set.
        BackendRule.await(() -> holder.getValue() != null);
        Video video = holder.getValue();

        AnalyticsProfiler.PROFILER.trackMediaStreamed(video);

        JSONArray filters = new JSONArray();
        // Polls up to 500 times at 10 ms, about 5 s, and stops at the first non-empty list, since
        // the categories may reach the service after trackMediaStreamed returns.
        for (int i = 0; i < 500 && filters.length() == 0; i++) {
            Thread.sleep(10);
            try (InputStream in = new URL(backend.getBaseUrl() + "/filter?userid=1001").openStream()) {
                filters = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("filters");
            }
        }
        // Three categories for this item; index 2, the last, is Crime.
        assertEquals(3, filters.length());
        assertEquals("Crime", filters.getJSONObject(2).getString("name"));
        assertEquals("filter", filters.getJSONObject(2).getString("scheme"));
        // One tag event a category follows the streamed event.
        assertTrue(hits().get(hits().size() - 1).get("&el").equals("Crime"));
    }
}
