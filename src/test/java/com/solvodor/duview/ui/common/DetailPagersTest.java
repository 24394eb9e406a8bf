/*
 * Signs anna in before each test and removes the PlayerController instance after it, so each test
 * starts signed in with no player left over. collect walks the view tree and keeps the shown views
 * of one id. tapInTab uses it to click in a tab's row, and inDetails to search the first details
 * page. Playback is reached by handing each player TextureView a SurfaceTexture by hand, then
 * waiting for the PLAYING state. The remaining tests open details from a deep link to check the
 * wishlist label and a failed stream request, or follow a parental PIN to a geo-block message.
 */
package com.solvodor.duview.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.solvodor.duview.backend.BackendRule.runUntil;
import static com.solvodor.duview.backend.BackendRule.shown;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.player.PlayerController;
import com.solvodor.duview.ui.AuthFragmentTest;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.solvodor.duview.uirevamp.uicomponents.WishIconView;
import com.solvodor.duview.utils.ParentalPinDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** An item or a channel opened from its tab plays in the details pager that hosts the player. */
@RunWith(RobolectricTestRunner.class)
public class DetailPagersTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        activity = AuthFragmentTest.signIn("anna", "anna-secret");
        runUntil(() -> activity.getFragment() instanceof MyStuffFragment2);
    }

    @After
    public void releasePlayer() {
        // Drops the player singleton so its state never reaches the next test.
        PlayerController.removeInstance();
    }

    /**
     * Depth first, parent before children. isShown needs the view and every parent to be visible,
     * so views in hidden pages are skipped. Views that are not ViewGroups end the loop at once.
     */
    private static void collect(View view, int id, ArrayList<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /**
     * Taps the first view of this id that the tab's page shows, in the row of this title when one is given: the rows
     * fill in any order, and the What's new row holds a geo-blocked and a protected item.
     */
    private void tapInTab(int id, String rowTitle) {
        ArrayList<View> found = new ArrayList<>();
        runUntil(() -> {
            // Rebuilt on each poll, since rows appear and refill between rounds.
            found.clear();
            if (rowTitle == null) {
                collect(activity.getFragment().getView(), id, found);
                return !found.isEmpty();
            }
            ArrayList<View> titles = new ArrayList<>();
            collect(activity.getFragment().getView(), R.id.row_title, titles);
            for (View title : titles) {
                View row = title;
                // Climbs from a row's title to the enclosing body_view, which is the whole row.
                while (row.getId() != R.id.body_view) {
                    row = (View) row.getParent();
                }
                // Only rows whose title matches exactly add views. found keeps tree order, and the
                // first view is clicked.
                if (rowTitle.equals(((TextView) title).getText().toString())) {
                    collect(row, id, found);
                }
            }
            return !found.isEmpty();
        });
        found.get(0).performClick();
    }

    /** Robolectric draws nothing, so no TextureView gets its texture: the player's is handed over as a device does. */
    private void awaitPlaying() {
        runUntil(() -> {
            ArrayList<View> surfaces = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), R.id.player_surface, surfaces);
            for (View surface : surfaces) {
                // The tag marks a surface as already handed its texture, so each surface is
                // notified once across polls.
                if (surface.getTag(R.id.player_surface) == null) {
                    surface.setTag(R.id.player_surface, true);
                    ((TextureView) surface).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
                }
            }
            // Polling ends once the player reports PLAYING.
            return PlayerController.getInstance().getState() == PlayerController.PlayerState.PLAYING;
        });
        assertEquals(PlayerController.PlayerState.PLAYING, PlayerController.getInstance().getState());
    }

    @Test
    public void aVodItemOpenedFromWhatsNewPlaysInItsDetails() {
        activity.getController().selectTab(0, true);
        runUntil(() -> activity.getFragment() instanceof com.solvodor.duview.uirevamp.tabfragments.vod.VodTabFragment);
        // Only the "Recently added" row is searched, since What's new holds the blocked and
        // protected items.
        tapInTab(R.id.item_image, "Recently added");
        awaitPlaying();
        // The first details page is tagged DETAILS_FRAGMENT_1. An item from a VOD row opens a
        // PlayerViewPagerFragment there.
        assertEquals(PlayerViewPagerFragment.class, activity.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1").getClass());
        // It opens full size, not docked, and Back closes it.
        assertEquals(activity.getWindow().getDecorView().getWidth(),
                activity.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1").getView().getWidth());
        // Back must remove the details page; the wait after it checks the tag is gone.
        activity.onBackPressed();
        runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1") == null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1"));
    }

    @Test
    public void aChannelOpenedFromWatchTvPlaysInItsDetails() {
        activity.getController().selectTab(1, true);
        runUntil(() -> activity.getFragment() instanceof com.solvodor.duview.uirevamp.tabfragments.tv.TvTabFragment);
        // With no row title, the first shown body_view anywhere on the tab is tapped.
        tapInTab(R.id.body_view, null);
        awaitPlaying();
        assertEquals(com.solvodor.duview.ui.common.parallax.ChannelPagerFragment.class,
                activity.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1").getClass());
    }

    @Test
    public void theWishButtonReadsTheItemsNewStateAfterAddAndRemove() {
        // A deep link with menuName=VOD and mediaId=vod-1 opens that item's details at start. It
        // replaces the activity that @Before built.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://mediaapp.example?menuName=VOD&mediaId=vod-1"))).setup().get();
        ArrayList<View> found = new ArrayList<>();
        runUntil(() -> {
            found.clear();
            collect(activity.getWindow().getDecorView(), R.id.add_to_wishlist_button, found);
            return !found.isEmpty();
        });
        // The label moves from "add" to "remove" after the first click and back after the second.
        // Each wait ends on the new text.
        TextView label = ((WishIconView) found.get(0)).getTextView();
        assertEquals("add", label.getText().toString());
        found.get(0).performClick();
        // contentEquals compares against the CharSequence directly, without turning it into a
        // String.
        runUntil(() -> "remove".contentEquals(label.getText()));
        assertEquals("remove", label.getText().toString());
        found.get(0).performClick();
        runUntil(() -> "add".contentEquals(label.getText()));
        assertEquals("add", label.getText().toString());
    }

    @Test
    public void aFailedStreamRequestInTheDetailsShowsItsMessage() {
        // The item's details, opened by a link; the backend is gone when playback is asked for.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mediaapp.example?menuName=VOD&mediaId=vod-1"));
        activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        ArrayList<View> found = new ArrayList<>();
        runUntil(() -> {
            found.clear();
            collect(activity.getWindow().getDecorView(), R.id.watch_now_button1, found);
            return !found.isEmpty();
        });
        // The backend stops after the details page has loaded, so only the stream request fails.
        backend.stop();
        found.get(0).performClick();
        runUntil(() -> ShadowToast.getLatestToast() != null);
        // The failure shows as a toast with the no_media_player_error text.
        assertEquals(activity.getString(R.string.no_media_player_error), ShadowToast.getTextOfLatestToast());
    }

    /** The views of this id that the first details page shows, none while it is not open. */
    private ArrayList<View> inDetails(int id) {
        // Returns an empty list rather than null while no details page is open, so the size checks
        // in runUntil work from the start.
        ArrayList<View> found = new ArrayList<>();
        android.support.v4.app.Fragment details = activity.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1");
        if (details != null && details.getView() != null) {
            collect(details.getView(), id, found);
        }
        return found;
    }

    @Test
    public void theRightPinOpensASeriesFromSeeAllAndItsEpisodeReachesTheGeoBlock() {
        // The PIN is asked for above age 6, so City Lights (12) asks for it.
        AuthData.loadCurrent().setActiveParental(true);
        // Sets PIN "1234" and level 6, then waits until checkLevel(12) gives 0 before any item is
        // opened.
        ParentalControl.getInstance().setServerParentalLevel("1234", 6, null);
        runUntil(() -> ParentalControl.getInstance().checkLevel(12) == 0);
        activity.getController().selectTab(0, true);
        View rows = activity.findViewById(R.id.content_frame);
        runUntil(() -> shown(rows, "What's new").size() > 0);
        // Climbs from the "What's new" title to the nearest parent that holds the row's see all
        // link.
        View whatsNew = shown(rows, "What's new").get(0);
        while (whatsNew.findViewById(R.id.see_all) == null) {
            whatsNew = (View) whatsNew.getParent();
        }
        whatsNew.findViewById(R.id.see_all).performClick();
        runUntil(() -> activity.getFragment() instanceof MediaSeeAllFragment && shown(activity.getFragment().getView(), "City Lights").size() > 0);
        View row = shown(activity.getFragment().getView(), "City Lights").get(0);
        // Climbs to description_layout, the row's clickable part.
        while (row.getId() != R.id.description_layout) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The dialog instance is fetched right after the click, so the wait is for its view to be
        // shown.
        ParentalPinDialog pin = ParentalPinDialog.getInstance();
        runUntil(() -> pin.getView() != null && pin.getView().isShown());
        ((EditText) pin.getView().findViewById(R.id.parental_pin)).setText("1234");
        pin.getView().findViewById(R.id.button_pozitive).performClick();

        // The series' details open with the episodes folded; their button lists the one episode,
        // whose Watch asks for the stream.
        runUntil(() -> inDetails(R.id.episodes_button).size() > 0);
        inDetails(R.id.episodes_button).get(0).performClick();
        runUntil(() -> inDetails(R.id.simple_list_watch).size() > 0);
        // Exactly one Watch button, for the series' single episode.
        assertEquals(1, inDetails(R.id.simple_list_watch).size());
        inDetails(R.id.simple_list_watch).get(0).performClick();
        runUntil(() -> ShadowToast.getLatestToast() != null);
        // The episode's stream request ends in this geo-block toast.
        assertEquals("This content is not available at your location. Kindly contact du customer care.", ShadowToast.getTextOfLatestToast());
    }
}
