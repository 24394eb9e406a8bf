package com.solvodor.duview.ui.searchpager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The VOD search list's results, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VODSearchListViewFragmentTest {

    private BackendServer server;

    @Before
    public void start() throws Exception {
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

    @Test
    public void aSearchListsOnlyMatchingTitles() throws Exception {
        VODSearchListViewFragment list = new VODSearchListViewFragment(RuntimeEnvironment.getApplication(), null);
        list.search("space");
        MvpPagerAdapter<Video> results = new MvpPagerAdapter<>(Video.class, null);
        results.attachContent(list.storage);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 500 && (results.getCount() <= 0 || results.getItem(results.getCount() - 1) == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < results.getCount(); i++) {
            titles.add(((Video) results.getItem(i)).getTitle());
        }
        assertEquals(List.of("Space Cadets", "Space Cadets"), titles);
    }
}
