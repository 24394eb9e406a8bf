/*
 * Checks the search lists against the BackendRule backend: which titles a VOD search returns, what
 * time window a program search requests, and what tapping a result opens. Before each test
 * AuthData is filled with a sign-in for "anna". The first two tests drive the list views directly
 * and read their storage. The others go through MainActivity, where tapSearchResult opens the VOD
 * tab, runs a search from the toolbar and clicks the matching row.
 */
package com.solvodor.duview.ui.searchpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solvodor.duview.backend.BackendRule.runUntil;
import static com.solvodor.duview.backend.BackendRule.shown;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.vod.VodTabFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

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
        // Built without a parent view; its storage is attached to a fresh pager adapter to read
        // the paged results.
        VODSearchListViewFragment list = new VODSearchListViewFragment(RuntimeEnvironment.getApplication(), null);
        list.search("space");
        MvpPagerAdapter<Video> results = new MvpPagerAdapter<>(Video.class, null);
        results.attachContent(list.storage);
        List<String> titles = new ArrayList<>();
        // Waits until there is at least one result and the last position holds an item rather than
        // null.
        BackendRule.await(() -> results.getCount() > 0 && results.getItem(results.getCount() - 1) != null);
        for (int i = 0; i < results.getCount(); i++) {
            titles.add(((Video) results.getItem(i)).getTitle());
        }
        // Exactly two entries, both titled Space Cadets, must match "space".
        assertEquals(List.of("Space Cadets", "Space Cadets"), titles);
    }

    @Test
    public void aProgramSearchAsksForTheDayAroundNowInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // With the default zone set to Dubai, four hours off UTC, a start date computed in local
        // time would miss the one-minute tolerance. The finally block restores the zone for later
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dubai"));
        try {
            ProgramsSearchListView list = new ProgramsSearchListView(RuntimeEnvironment.getApplication(), null);
            list.search("news");
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The requested startDate is parsed as UTC. It must lie within 60,000 ms of now minus
            // 43,200,000 ms (twelve hours), which is the start of a day centred on the current
            // time.
            long start = utc.parse(((PagedDataCache) list.storage.getValue()).getDataSource().get("startDate")).getTime();
            assertTrue(Math.abs(System.currentTimeMillis() - 43200000L - start) < 60000L);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Searches the VOD tab for query and taps the row of the result titled title; returns that row. */
    private static View tapSearchResult(MainActivity activity, String query, String title) {
        runUntil(() -> activity.getFragment() != null);
        activity.getController().selectTab(0, true);
        runUntil(() -> activity.getFragment() instanceof VodTabFragment);
        shadowOf(activity).clickMenuItem(R.id.grid_search);
        runUntil(() -> activity.getFragment() instanceof SearchFragment);
        activity.getSearchView().setQuery(query, true);
        runUntil(() -> shown(activity.getFragment().getView(), title).size() > 0);
        View row = shown(activity.getFragment().getView(), title).get(0);
        // Climbs from the title text to the row's description layout, the view that receives the
        // click.
        while (row.getId() != R.id.description_layout) {
            row = (View) row.getParent();
        }
        row.performClick();
        return row;
    }

    @Test
    public void theOnlyResultOfASearchOpensItsDetailsFullSize() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "detective" is in Night Harbour's synopsis alone.
        tapSearchResult(activity, "detective", "Night Harbour");
        runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1") != null);
        // Two simulated seconds let the details view settle at its final size before its width is
        // compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Fragment details = activity.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1");
        // Full size means the details view is exactly as wide as the window's decor view.
        assertEquals(activity.getWindow().getDecorView().getWidth(), details.getView().getWidth());
    }

    @Test
    public void tappingAResultThatHasATrailerPlaysTheVideoItself() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "drives" is in The Long Road's synopsis alone; it has a trailer beside the video.
        View list = tapSearchResult(activity, "drives", "The Long Road");
        // Walks up from the tapped row to the search list that holds it, to read the list's data
        // bundle.
        while (!(list instanceof VODSearchListViewFragment)) {
            list = (View) list.getParent();
        }

        // DATA_PLAY is set and DATA_PLAY_TRAILER is not, so tapping plays the video itself even
        // though a trailer exists.
        assertTrue(((VODSearchListViewFragment) list).data.getBoolean("DATA_PLAY"));
        assertFalse(((VODSearchListViewFragment) list).data.getBoolean("DATA_PLAY_TRAILER"));
    }
}
