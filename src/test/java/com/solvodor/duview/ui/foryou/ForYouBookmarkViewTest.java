package com.solvodor.duview.ui.foryou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.uirevamp.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The For You bookmarks row of a user without bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class ForYouBookmarkViewTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void forgetEarlierBookmarkList() throws Exception {
        // No bookmark list is left from an earlier test's account.
        MvpObject2.getOrCreateCached("BOOKMARK_USER_LIST_MVPOBJECT_ID").setValue(null);
    }

    @Test
    public void withoutBookmarksTheRowShowsRecentlyAdded() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ForYouBookmarkView row = new ForYouBookmarkView(activity);
        row.bind(new Bundle());
        String recentlyAdded = activity.getString(R.string.cat_recently_added);
        TextView title = row.findViewById(R.id.row_title);
        // The requests run on worker threads in real time, the main looper in simulated time.
        for (int i = 0; i < 500 && !recentlyAdded.equals(title.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }

        assertEquals(recentlyAdded, title.getText().toString());
    }
}
