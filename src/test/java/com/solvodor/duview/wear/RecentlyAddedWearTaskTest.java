package com.solvodor.duview.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.task.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The watch's recently added list, as the phone packs it from the stand-in's feed. */
@RunWith(RobolectricTestRunner.class)
public class RecentlyAddedWearTaskTest {

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, server.getBaseUrl());
    }

    @After
    public void stopBackend() {
        server.stop();
        System.clearProperty(AppConfig.BACKEND_PROPERTY);
    }

    @Test
    public void theReplyHoldsTheRecentlyAddedItemsNewestFirst() throws Exception {
        List<Task> finished = new ArrayList<>();
        RecentlyAddedWearTask task = new RecentlyAddedWearTask((done, cancelled) -> finished.add(done));
        task.execute();
        for (int i = 0; i < 500 && finished.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(task.isSuccessful());
        DataMap reply = ((PutDataMapRequest) task.getResult()).getDataMap();
        List<String> ids = new ArrayList<>();
        for (DataMap entry : reply.getDataMapArrayList("entries")) {
            ids.add(entry.getString("id").substring(entry.getString("id").lastIndexOf('/') + 1));
        }
        assertEquals(List.of("vod-7", "vod-4", "vod-1"), ids);
        assertEquals("Garden Friends", reply.getDataMapArrayList("entries").get(0).getString("title"));
    }
}
