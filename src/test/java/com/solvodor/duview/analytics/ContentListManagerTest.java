package com.solvodor.duview.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.AuthData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The lists of items added since the last update, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentListManagerTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void signIn() throws Exception {
        AuthData auth = new AuthData();
        auth.readJson(new JSONObject("{\"signInResponse\": {\"userName\": \"anna\", \"userId\": \"1001\", \"token\": \"t\"}}"), null);
        auth.publish();
    }

    /** Feed ids are addresses ending in the item's own id. */
    private static final String FEED_ID = "http://data.feed.example/media/data/Media/";

    @Test
    public void theListsHoldOnlyItemsAddedSinceTheLastUpdate() throws Exception {
        // The data set's VOD items were added from 1700000000000 on, one every 100000 s (vod-3
        // before the last update, vod-4 after it); channel ch-102 before it, ch-103 after it.
        AuthData.loadCurrent().setCounters(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(1700250000000L)));
        CountDownLatch listed = new CountDownLatch(2);
        ContentListManager.ChangeListener listener = (count, isVodList) -> listed.countDown();
        ContentListManager lists = ContentListManager.getInstance(listener);
        lists.fetchAll();

        assertTrue(listed.await(5, TimeUnit.SECONDS));
        assertTrue(lists.containsVod(FEED_ID + "vod-4") && lists.containsVod(FEED_ID + "vod-7"));
        assertFalse(lists.containsVod(FEED_ID + "vod-3"));
        assertTrue(lists.containsLive(FEED_ID + "ch-103"));
        assertFalse(lists.containsLive(FEED_ID + "ch-102"));
    }

    @Test
    public void theFirstRunWithNoLastUpdateListsAllItems() throws Exception {
        AuthData.loadCurrent().setCounters("");
        CountDownLatch listed = new CountDownLatch(2);
        ContentListManager.getInstance((count, isVodList) -> listed.countDown());
        // A new process's manager, which has read no last update yet.
        ContentListManager lists = new ContentListManager();
        lists.fetchAll();

        assertTrue(listed.await(5, TimeUnit.SECONDS));
        assertTrue(lists.containsVod(FEED_ID + "vod-3") && lists.containsLive(FEED_ID + "ch-102"));
    }
}
