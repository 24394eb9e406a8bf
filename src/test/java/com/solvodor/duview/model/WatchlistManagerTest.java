package com.solvodor.duview.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.task.Task;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The account's wish list through the watch list manager, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistManagerTest {

    private BackendServer server;
    private final List<Task> completed = new ArrayList<>();
    private final OperationCallback callback = (task, vodId, added) -> completed.add(task);

    @Before
    public void signIn() throws Exception {
        server = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, server.getBaseUrl());
        AuthData.loadCurrent().readJson(new JSONObject().put("signInResponse", new JSONObject()
                .put("userName", "anna").put("userId", "1001").put("token", "t")), null);
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty(AppConfig.BACKEND_PROPERTY);
    }

    /** Waits for the manager's next report and returns the request it reports. */
    private Task next() throws InterruptedException {
        int before = completed.size();
        for (int i = 0; i < 500 && completed.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("reported", completed.size() > before);
        return completed.get(before);
    }

    @Test
    public void anAddedItemIsListedAndGoneAfterRemoval() throws Exception {
        WatchlistManager.INSTANCE.addItem("vod-3", callback);
        assertFalse(next().hasError());
        WatchlistManager.INSTANCE.refreshIdList(callback);
        next();
        assertTrue(WatchlistManager.INSTANCE.getSubscribedIds().contains("vod-3"));

        WatchlistManager.INSTANCE.removeItem("vod-3", callback);
        next();
        // The removal reports once more when the list from the server has arrived.
        next();
        assertFalse(WatchlistManager.INSTANCE.getSubscribedIds().contains("vod-3"));
    }
}
