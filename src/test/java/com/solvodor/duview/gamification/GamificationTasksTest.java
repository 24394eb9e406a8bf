/*
 * Drives GamificationTasks against the test backend and reads the resulting profile from the
 * shared MvpObject2 cache. Each test first signs anna in as user 1001 and resets the static
 * once-a-day guard. Requests run on worker threads and report to the rule's listener, and run
 * waits for each report before the next step starts. The last test drives the real MainActivity
 * out of the app, then polls the backend directly until ben's closing has been recorded.
 */
package com.solvodor.duview.gamification;

import static com.solvodor.duview.backend.BackendRule.runUntil;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvodor.duview.app.MainApp;

import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.ui.AuthFragmentTest;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;


/** The user's gamification actions and profile against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GamificationTasksTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void signIn() throws Exception {
        AuthData auth = new AuthData();
        auth.readJson(new JSONObject("{\"signInResponse\": {\"userName\": \"anna\", \"userId\": \"1001\", \"token\": \"t\"}}"), null);
        auth.publish();
        // The one visit a day is kept in a static that outlives an earlier test's app start (MainActivityTest).
        java.lang.reflect.Field lastDay = GamificationTasks.class.getDeclaredField("lastDay");
        lastDay.setAccessible(true);
        // The field is static, so setInt takes null as its object; resetting it lets
        // sendDailyVisit send again in this test.
        lastDay.setInt(null, 0);
    }

    /** Waits until the task started by start has reported back through the main looper. */
    private GamificationTasks run(GamificationTasks task, Runnable start) throws InterruptedException {
        // start runs before the wait, so the task passed in must be the one start launches;
        // waitFor asserts that it reported within about 5 s.
        start.run();
        backend.waitFor(task);
        return task;
    }

    @Test
    public void dailyVisitAndCompletedMediaRaiseTheScoreOfTheProfile() throws Exception {
        GamificationTasks visit = new GamificationTasks(backend.listener);
        // The three tasks run strictly one after another, so the summary is only fetched once the
        // visit and the completed item have been recorded.
        run(visit, visit::sendDailyVisit);
        GamificationTasks completed = new GamificationTasks(backend.listener);
        run(completed, () -> completed.sendCompleted("vod-1", 98));
        GamificationTasks summary = new GamificationTasks(backend.listener);
        run(summary, summary::fetchActionSummary);

        assertTrue(summary.isSuccessful());
        GamificationProfile profile = MvpObject2.getOrCreateCached("GamificationProfile").getValue();
        assertEquals(30, profile.getScore());
        assertEquals(1, profile.getLevel().getNumber());
        assertEquals(2, profile.getAwardDetails().size());
        assertEquals(10, profile.getAwardDetails().get(0).getPoints());
    }

    @Test
    public void anUnknownUserGetsAnErrorAndNoProfile() throws Exception {
        AuthData auth = AuthData.loadCurrent();
        auth.readJson(new JSONObject("{\"signInResponse\": {\"userName\": \"x\", \"userId\": \"9999\"}}"), null);
        // No token and an id the backend does not know; the cache is cleared first so that a
        // profile left by another test cannot pass the null check below.
        MvpObject2.getOrCreateCached("GamificationProfile").setValue(null);
        GamificationTasks profile = new GamificationTasks(backend.listener);
        run(profile, profile::fetchProfile);

        // The error plus the still-empty cache show that a failed fetch stores no profile.
        assertTrue(profile.hasError());
        assertEquals(null, MvpObject2.getOrCreateCached("GamificationProfile").getValue());
    }

    @Test
    public void leavingTheAppSignedInRecordsTheClosingWithTheSessionsSeconds() throws Exception {
        // ben is signed in through the UI, and simulated time is then advanced until My Stuff is
        // the shown fragment.
        MainActivity activity = AuthFragmentTest.signIn("ben", "ben-secret");
        runUntil(() -> activity.getFragment() instanceof MyStuffFragment2);
        // before and after bracket the exit, so the recorded seconds can be checked against the
        // real time elapsed since MainApp's start.
        long before = System.currentTimeMillis();
        // Back until the app is left: two presses in a row on the first page exit.
        for (int i = 0; i < 5 && !activity.isFinishing(); i++) {
            // Idling after each press runs the back handling before isFinishing is checked again;
            // five presses at most.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        long after = System.currentTimeMillis();
        // The closing is sent off the main thread, so the backend is polled until the action shows
        // up in the profile.
        BackendRule.await(() -> closedTheApp() != null);

        JSONObject closed = closedTheApp();
        assertTrue(activity.isFinishing());
        assertEquals(1, closed.getInt("counts"));
        int seconds = closed.getJSONArray("values").getInt(0);
        long start = MainApp.getStartTime();
        // Example: if the app started 12.4 s before the first press and exiting took 0.3 s, both
        // bounds are 12, so exactly 12 s must have been recorded.
        assertTrue(seconds + " s", (before - start) / 1000 <= seconds && seconds <= (after - start) / 1000);
    }

    /** What ben's profile on the backend holds of "Closed the app", or null. */
    private JSONObject closedTheApp() {
        // ben's profile is read under user id 1002, with the details grouped by action name.
        try (InputStream in = new URL(backend.getBaseUrl() + "/gamification/profile?userID=1002&detailed=byAction").openStream()) {
            JSONArray closed = new JSONObject(new String(in.readAllBytes(), UTF_8)).getJSONObject("details").optJSONArray("Closed the app");
            // optJSONArray gives null while the action is absent, which the await above treats as
            // not yet recorded.
            return closed == null ? null : closed.getJSONObject(0);
        } catch (Exception e) {
            // Any read or parse failure ends the wait with an exception instead of being retried.
            throw new IllegalStateException(e);
        }
    }
}
