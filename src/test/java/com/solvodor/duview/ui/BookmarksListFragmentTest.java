/*
 * Posts a bookmark for anna straight to the backend over HTTP, then signs in through the UI and
 * opens the bookmarks list from For You's see all. The first test checks the resume label, then
 * swipes the row sideways and polls the backend until it has no bookmarks left. The second test
 * checks that BookmarkManager.deleteAll reports a BookmarkTask of type DELETE_ALL.
 */
package com.solvodor.duview.ui;

import static com.solvodor.duview.backend.BackendRule.runUntil;
import static com.solvodor.duview.backend.BackendRule.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.player.bookmark.BookmarkManager;
import com.solvodor.duview.player.bookmark.BookmarkTask;
import com.solvodor.duview.uirevamp.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A signed-in user's bookmarks list, reached from For You, and a bookmark swiped away. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksListFragmentTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    /**
     * The session token from Sessions.open, used for the direct HTTP calls to the bookmarks
     * endpoint.
     */
    private String token;

    @Before
    public void start() throws Exception {
        token = Sessions.open("anna");
        // A GET with method=post stores a bookmark for media vod-1. Its _title of 1800 appears
        // later as "30 min" on the resume button (1800 s / 60 = 30).
        read("/bookmarks/?method=post&_aboutId=urn:theplatform:pdk:media:vod-1&_title=1800&token=" + token);
    }

    /**
     * Reads the whole reply as UTF-8. try-with-resources closes the stream even when reading
     * throws.
     */
    private String read(String path) throws Exception {
        try (InputStream in = new URL(backend.getBaseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns "" while the row has no play button yet, so runUntil keeps polling instead of
     * failing on null.
     */
    private static String resumeText(View content) {
        View button = content.findViewById(R.id.play_media_btn);
        return button == null ? "" : ((TextView) button.findViewById(R.id.mvp_custom_image_btn_main_text)).getText().toString();
    }

    @Test
    public void theBookmarkIsListedAndASwipeDeletesIt() throws Exception {
        MainActivity activity = AuthFragmentTest.signIn("anna", "anna-secret");
        View content = activity.findViewById(R.id.content_frame);
        // Waits for both the bookmarked title and the see all link, since For You's rows fill in
        // over time.
        runUntil(() -> !shown(content, "The Long Road").isEmpty() && content.findViewById(R.id.see_all) != null);
        content.findViewById(R.id.see_all).performClick();
        runUntil(() -> activity.getFragment() instanceof BookmarksListFragment && resumeText(content).length() > 0);
        assertTrue(activity.getFragment() instanceof BookmarksListFragment);
        assertEquals("30 min", resumeText(content)); // the resume button tells where the bookmark is: 1800 s in

        RecyclerView list = content.findViewById(R.id.items_pagedlist);
        View row = list.getChildAt(0);
        // The drag runs along the middle of the first row. It goes down at x 20, makes ten moves
        // 30 px apart every 10 ms, and comes up at x 320 after 110 ms, a 300 px drag to the right.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 30, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 320, y, 0));
        // A one-element array, so the lambda can store the last reply for the final assert.
        String[] left = {""};
        runUntil(() -> {
            try {
                left[0] = read("/bookmarks/?token=" + token);
            } catch (Exception e) {
                // A failed read is kept as text and does not match, so polling goes on.
                left[0] = e.toString();
            }
            return left[0].contains("\"entryCount\":0");
        });
        // After the swipe the backend's list is exactly empty.
        assertEquals("{\"entries\":[],\"entryCount\":0}", left[0]);
    }

    @Test
    public void deletingAllTheBookmarksTellsTheListWhenDone() throws Exception {
        // Puts anna's session into the app without going through the sign-in page.
        BackendRule.signIn("anna", token);
        BookmarkManager.INSTANCE.deleteAll(backend.listener);
        // The next task the backend gets from deleteAll is a BookmarkTask of type DELETE_ALL.
        assertEquals(BookmarkTask.RequestType.DELETE_ALL, ((BookmarkTask) backend.next()).getRequestType());
    }
}
