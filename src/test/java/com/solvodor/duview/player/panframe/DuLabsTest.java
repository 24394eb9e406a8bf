/*
 * Tests the du Labs tab and its 360 players under Robolectric, with a BackendRule serving the feed
 * and the vr-1 stream. Each test starts with the account's 360 flag on, except the settings test:
 * it turns the flag off first and unlocks the tab through the terms entry. The tests drive the
 * main looper by hand. runUntil waits for a condition, and idleFor moves simulated time by a fixed
 * span, so the positions asserted in seconds follow from the milliseconds idled. The player tests
 * cover PanoramaPlayerViewManager inside a bare activity, and Simple360MediaFullScreenActivity
 * with its start bundle and its result intent.
 */
package com.solvodor.duview.player.panframe;

import static com.solvodor.duview.backend.BackendRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.MediaAnd360ViewPagerFragment;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.uirevamp.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** The du Labs tab, unlocked by the account's 360 flag: its 360 list, inline 360 playback and the full-screen player. */
@RunWith(RobolectricTestRunner.class)
public class DuLabsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void turnOn360() throws Exception {
        // Runs before each test body and so before any activity is built; a test that wants the
        // tab locked has to override it first.
        AuthData.loadCurrent().set360Active(true);
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward by the given span and runs whatever falls due, so
        // playback advances by that much simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String videoUrl() {
        // The one backend stream that every player test plays.
        return backend.getBaseUrl() + "/streams/vr-1.mp4";
    }

    /** The 360 list inside the du Labs tab, once that tab is the one shown. */
    private static RecyclerView duLabsList(MainActivity activity) {
        // content_frame holds the fragment of the selected tab; this returns null until the du
        // Labs fragment is shown and has its view, which the runUntil callers depend on.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return shown instanceof DuLabsTabFragment && shown.getView() != null
                ? (RecyclerView) shown.getView().findViewById(R.id.items_pagedlist) : null;
    }

    @Test
    public void theDuLabsTabListsThe360ItemsOfTheFeed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the tab bar exists; index 0 is then selected as the du Labs tab.
        runUntil(() -> activity.findViewById(R.id.main_tabs) != null);
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(0).select();
        // Waits until the list holds the three 360 items that the backend serves.
        runUntil(() -> duLabsList(activity) != null && duLabsList(activity).getAdapter().getItemCount() == 3);

        MvpPagerAdapter<?> list = (MvpPagerAdapter<?>) duLabsList(activity).getAdapter();
        List<String> ids = new ArrayList<>();
        // Ids are read through the adapter rather than the views, so items that have not been laid
        // out still count.
        for (int i = 0; i < list.getItemCount(); i++) {
            ids.add(list.<Video>getItem(i).getMediaId());
        }
        assertEquals(Arrays.asList("vr-1", "vr-2", "vr-3"), ids);
    }

    @Test
    public void unlockingInSettingsShowsTheDuLabsTabWhose360VideoPlaysInline() {
        // Overrides the @Before setting, so the tab bar starts without du Labs.
        AuthData.loadCurrent().set360Active(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> activity.findViewById(R.id.main_tabs) != null);
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        // Index 3 is selected as the settings tab, where the terms entry is shown.
        tabs.getTabAt(3).select();
        View window = activity.getWindow().getDecorView();
        // Waits until at least one view showing the text exists, then clicks the first match.
        runUntil(() -> BackendRule.shown(window, "Terms and conditions").size() > 0);
        BackendRule.shown(window, "Terms and conditions").get(0).performClick();
        idleFor(100);
        // Unlocking adds the du Labs tab, which brings the count to five.
        assertEquals(5, tabs.getTabCount());

        tabs.getTabAt(0).select();
        // Waits for three laid-out rows, because the play button is looked up in the first row's
        // view.
        runUntil(() -> duLabsList(activity) != null && duLabsList(activity).getChildCount() == 3);
        duLabsList(activity).getChildAt(0).findViewById(R.id.play_media_btn).performClick();
        // Waits until the inline player's seek bar exists and has moved past zero.
        runUntil(() -> activity.findViewById(R.id.media_seekbar) != null
                && ((SeekBar) activity.findViewById(R.id.media_seekbar)).getProgress() > 0);
        SeekBar time = activity.findViewById(R.id.media_seekbar);
        // Progress is sampled once and must then grow again, so playback is shown to go on and not
        // just to start.
        int started = time.getProgress();
        runUntil(() -> time.getProgress() > started);
        assertTrue(time.getProgress() > started);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_pause).getVisibility());
    }

    @Test
    public void playingReportsPlayingAndPauseSeekAndGlassesChangeTheState() {
        // A plain Activity hosts the player, so the view manager is tested apart from the app's
        // screens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        PanoramaPlayerViewManager player = new PanoramaPlayerViewManager(container, activity, videoUrl());
        // After 200 ms with no call to play, the player must not be playing.
        idleFor(200);
        assertFalse(player.isPlaying());

        player.play();
        // 5000 ms of looper time gives a position of about 5, so getPosition counts seconds; the
        // 0.5 tolerance covers the delay before playback starts.
        idleFor(5000);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, container.findViewById(R.id.player_pause).getVisibility());
        assertEquals(5f, player.getPosition(), 0.5f);

        // seekTo takes seconds as well: 90 moves the position to about 90 at once.
        player.seekTo(90);
        assertEquals(90f, player.getPosition(), 0.5f);
        container.findViewById(R.id.player_pause).performClick();
        // After the pause, 10 s are idled, and the position must still be about 90, so time no
        // longer moves it.
        idleFor(10000);
        assertFalse(player.isPlaying());
        assertEquals(90f, player.getPosition(), 0.5f);
        assertEquals(View.VISIBLE, container.findViewById(R.id.player_play).getVisibility());

        // One click on the glasses button sets the mode to 2.
        container.findViewById(R.id.switch_glases_mode_btn).performClick();
        assertEquals(2, player.getGlassesMode());
        // Releases the player at the end, as its parent would when it is destroyed.
        player.onParentDestroy();
    }

    @Test
    public void theFullScreenPlayerReturnsTheProgressItReached() {
        // The player starts at 30 and playing, so after 10 s of idling the result should report
        // about 40.
        Bundle start = new Bundle();
        start.putString("PLAYER_URL_TO_PLAY", videoUrl());
        start.putFloat("PLAYER_CURRENT_PROGRESS", 30f);
        start.putInt("PLAYER_MODE", 2);
        start.putBoolean("PLAYER_PLAYING", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Simple360MediaFullScreenActivity.class)
                .putExtra("Simple360FullScreenPlayerAction", start);
        ActivityController<Simple360MediaFullScreenActivity> screen =
                Robolectric.buildActivity(Simple360MediaFullScreenActivity.class, intent).setup();
        Simple360MediaFullScreenActivity activity = screen.get();
        idleFor(10000);

        // Finishing sets the result the caller reads: progress of about 40 (30 plus the 10 s
        // idled), mode 2 kept, and still playing.
        activity.finish();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(40f, result.getFloatExtra("PLAYER_CURRENT_PROGRESS", -1), 0.5f);
        assertEquals(2, result.getIntExtra("PLAYER_MODE", -1));
        assertTrue(result.getBooleanExtra("PLAYER_PLAYING", false));
        // Takes the activity through the rest of its lifecycle before the next test begins.
        screen.pause().stop().destroy();
    }

    @Test
    public void theFullScreenPlayerStaysOpenWhenRecreated() {
        // Only the URL is given here; progress, mode and playing are left out.
        Bundle start = new Bundle();
        start.putString("PLAYER_URL_TO_PLAY", videoUrl());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Simple360MediaFullScreenActivity.class)
                .putExtra("Simple360FullScreenPlayerAction", start);
        ActivityController<Simple360MediaFullScreenActivity> screen =
                Robolectric.buildActivity(Simple360MediaFullScreenActivity.class, intent).setup();
        // A rotation, say, makes the screen anew from its saved state.
        screen.recreate();
        idleFor(100);
        // The recreated activity must still be open 100 ms later.
        assertFalse(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void a360VideoOpenedByALinkShowsItsDetails() {
        // A VIEW link that names the VOD menu and media id vr-2 opens the app at that item.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mediaapp.example?menuName=VOD&mediaId=vr-2"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // The details screen is looked up by its tag; the test waits for it to exist and for the
        // item's title to show in its view.
        Supplier<Fragment> details = () -> activity.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1");
        runUntil(() -> details.get() != null && BackendRule.shown(details.get().getView(), "Harbour Flight 360").size() > 0);
        // The fragment's class must be exactly MediaAnd360ViewPagerFragment, not a subclass, and
        // the title must show exactly once.
        assertEquals(MediaAnd360ViewPagerFragment.class, details.get().getClass());
        assertEquals(1, BackendRule.shown(details.get().getView(), "Harbour Flight 360").size());
    }
}
