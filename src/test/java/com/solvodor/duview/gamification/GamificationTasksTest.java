package com.solvodor.duview.gamification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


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
        lastDay.setInt(null, 0);
    }

    /** Waits until the task started by start has reported back through the main looper. */
    private GamificationTasks run(GamificationTasks task, Runnable start) throws InterruptedException {
        start.run();
        backend.waitFor(task);
        return task;
    }

    @Test
    public void dailyVisitAndCompletedMediaRaiseTheScoreOfTheProfile() throws Exception {
        GamificationTasks visit = new GamificationTasks(backend.listener);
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
        MvpObject2.getOrCreateCached("GamificationProfile").setValue(null);
        GamificationTasks profile = new GamificationTasks(backend.listener);
        run(profile, profile::fetchProfile);

        assertTrue(profile.hasError());
        assertEquals(null, MvpObject2.getOrCreateCached("GamificationProfile").getValue());
    }
}
