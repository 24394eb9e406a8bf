package com.obmelia.drmagent.v2.internal;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.player.drm.DrmAgentDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Runs in a JVM of its own: the agent, made once a process, reports with the context of the first test's app. */
@RunWith(RobolectricTestRunner.class)
public class DRMAgentImplTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /** What a PlayReady content opened for playback reports (DRMContentImpl.openInternal) reaches the app's countly server. */
    @Test
    public void aPlaybackReportReachesTheCountlyServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app made the agent when it started (MainApp.initDrm); a content opened now takes it up.
        DRMAgentImpl agent = (DRMAgentImpl) DrmAgentDelegate.acquireAgent(context);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("DAAND_version", Version.AGENT_VERSION);

        agent.getAnalytics().report(parameters);
        // The reporter marks the month's playback sent once the server has taken the session.
        SharedPreferences sent = context.getSharedPreferences("drm_countly_private_preferences", Context.MODE_PRIVATE);
        for (long end = System.nanoTime() + 20_000_000_000L; !sent.contains("month_and_year_event_was_sent") && System.nanoTime() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(sent.contains("month_and_year_event_was_sent"));
    }
}
