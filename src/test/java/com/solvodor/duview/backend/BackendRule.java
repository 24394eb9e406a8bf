package com.solvodor.duview.backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The backend stand-in on a free port of this machine for one test, with AppConfig pointed at it, and the waits the
 * tests share: requests run on worker threads in real time, the main looper in simulated time. It also finds the
 * views a test looks for by their text.
 */
public class BackendRule extends ExternalResource {

    private BackendServer server;
    /** The tasks that reported to {@link #listener}, in their order. */
    public final List<Task> finished = Collections.synchronizedList(new ArrayList<>());
    public final ResultListener listener = (task, cancelled) -> finished.add(task);
    /** How many of the finished tasks {@link #next()} has handed out. */
    private int handedOut;

    @Override
    protected void before() throws Exception {
        server = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, server.getBaseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty(AppConfig.BACKEND_PROPERTY);
    }

    /** Stops the stand-in before the test ends, as a server that goes away. */
    public void stop() {
        server.stop();
    }

    public String getBaseUrl() {
        return server.getBaseUrl();
    }

    /** Runs the main looper's due messages, without moving its clock, until done or about 5 s have passed. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the main looper's clock 50 ms a round until done, for at most 300 rounds. */
    public static void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The views under root (none when it is null) that hold this text and are shown. */
    public static ArrayList<View> shown(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        if (root != null) {
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        found.removeIf(view -> !view.isShown());
        return found;
    }

    /** Waits until the task, started by the caller, has reported to {@link #listener}. */
    public Task waitFor(Task task) throws InterruptedException {
        await(() -> finished.contains(task));
        assertTrue("task finished", finished.contains(task));
        return task;
    }

    public Task run(Task task) throws InterruptedException {
        task.execute();
        return waitFor(task);
    }

    /** The next task to report to {@link #listener} that this has not handed out yet. */
    public Task next() throws InterruptedException {
        await(() -> finished.size() > handedOut);
        assertTrue("answered", finished.size() > handedOut);
        return finished.get(handedOut++);
    }

    /** Signs in as the user id 1001 (anna's) under this user name, with the token of the given account. */
    public static void signIn(String user, String token) throws Exception {
        AuthData auth = AuthData.loadCurrent();
        auth.readJson(new JSONObject().put("signInResponse", new JSONObject()
                .put("userName", user).put("userId", "1001").put("token", token)), null);
        auth.setAnonymous(false);
    }
}
