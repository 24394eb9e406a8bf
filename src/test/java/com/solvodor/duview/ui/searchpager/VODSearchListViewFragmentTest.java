package com.solvodor.duview.ui.searchpager;

import static org.junit.Assert.assertEquals;


import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The VOD search list's results, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VODSearchListViewFragmentTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void signIn() throws Exception {
        AuthData.loadCurrent().readJson(new JSONObject().put("signInResponse", new JSONObject()
                .put("userName", "anna").put("userId", "1001").put("token", "t")), null);
    }

    @Test
    public void aSearchListsOnlyMatchingTitles() throws Exception {
        VODSearchListViewFragment list = new VODSearchListViewFragment(RuntimeEnvironment.getApplication(), null);
        list.search("space");
        MvpPagerAdapter<Video> results = new MvpPagerAdapter<>(Video.class, null);
        results.attachContent(list.storage);
        List<String> titles = new ArrayList<>();
        BackendRule.await(() -> results.getCount() > 0 && results.getItem(results.getCount() - 1) != null);
        for (int i = 0; i < results.getCount(); i++) {
            titles.add(((Video) results.getItem(i)).getTitle());
        }
        assertEquals(List.of("Space Cadets", "Space Cadets"), titles);
    }
}
