package com.solvodor.duview.gamification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The user's gamification actions and profile against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GamificationTasksTest {

    private BackendServer server;
    private final List<Task> finished = new ArrayList<>();
    private final ResultListener listener = (task, cancelled) -> finished.add(task);

    @Before
    public void signIn() throws Exception {
        server = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, server.getBaseUrl());
        AuthData auth = new AuthData();
        auth.readJson(new JSONObject("{\"signInResponse\": {\"userName\": \"anna\", \"userId\": \"1001\", \"token\": \"t\"}}"), null);
        auth.publish();
        // The one visit a day is kept in a static that outlives an earlier test's app start (MainActivityTest).
        java.lang.reflect.Field lastDay = GamificationTasks.class.getDeclaredField("lastDay");
        lastDay.setAccessible(true);
        lastDay.setInt(null, 0);
    }

    @After
    public void stopBackend() {
        server.stop();
        System.clearProperty(AppConfig.BACKEND_PROPERTY);
    }

    /** Waits until the task started by start has reported back through the main looper. */
    private GamificationTasks run(GamificationTasks task, Runnable start) throws InterruptedException {
        start.run();
        for (int i = 0; i < 500 && !finished.contains(task); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("task finished", finished.contains(task));
        return task;
    }

    @Test
    public void dailyVisitAndCompletedMediaRaiseTheScoreOfTheProfile() throws Exception {
        GamificationTasks visit = new GamificationTasks(listener);
        run(visit, visit::sendDailyVisit);
        GamificationTasks completed = new GamificationTasks(listener);
        run(completed, () -> completed.sendCompleted("vod-1", 98));
        GamificationTasks summary = new GamificationTasks(listener);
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
        GamificationTasks profile = new GamificationTasks(listener);
        run(profile, profile::fetchProfile);

        assertTrue(profile.hasError());
        assertEquals(null, MvpObject2.getOrCreateCached("GamificationProfile").getValue());
    }
}
