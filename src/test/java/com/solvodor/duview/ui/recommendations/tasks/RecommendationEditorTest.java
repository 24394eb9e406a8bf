/*
 * Exercises the profile editor and the mood picker end to end: a slider or button in the UI, then
 * ProfileTask and RecommendationsTask, then the account's stored profile, and back again. Before
 * each test a signed-in "anna" session is loaded into AuthData. Helpers re-request the stored
 * profile and the recommendation list and read them out of MvpObjectStorage. UI tests build
 * MainActivity, use runUntil to wait for the expected fragment, act on views, and then poll the
 * backend's data until the change appears, because the saves finish off the main thread.
 */
package com.solvodor.duview.ui.recommendations.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solvodor.duview.backend.BackendRule.runUntil;
import static com.solvodor.duview.backend.BackendRule.shown;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.ui.recommendations.RecommendationListFragment;
import com.solvodor.duview.ui.recommendations.details.CategorySlider;
import com.solvodor.duview.ui.recommendations.details.RecommendationDetailsFragment;
import com.solvodor.duview.ui.recommendations.details.RecommendationMoodFragment;
import com.solvodor.duview.ui.recommendations.state.ProfileData;
import com.solvodor.duview.ui.recommendations.state.RecommendationsState;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.github.mikephil.charting.charts.PieChart;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

/** The profile editor's and the mood picker's changes, saved through the tasks to the account's profile. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationEditorTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void signIn() throws Exception {
        // readJson with a signInResponse object sets the user name, the id and a freshly opened
        // session token, so every task below sends anna's token.
        AuthData.loadCurrent().readJson(new JSONObject().put("signInResponse", new JSONObject()
                .put("userName", "anna").put("userId", "1001").put("token", Sessions.open("anna"))), null);
    }

    /** The stored profile, read again from the backend. */
    private ProfileData profile() throws InterruptedException {
        // Starts the request and waits for the listener's next finished task. It then reads the
        // profile from the temporary object the task fills. A failed request fails the assert
        // rather than returning stale data.
        new ProfileTask().getCategories(backend.listener);
        assertTrue(backend.next().isSuccessful());
        return (ProfileData) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary("REC_PROFILE_OBJECT_ID").getValue();
    }

    /**
     * Returns the named category's count. If the profile lacks that category, it throws
     * AssertionError carrying the name, so a missing category fails the test instead of reading as
     * 0.
     */
    private static int count(ProfileData profile, String name) {
        for (ProfileData.Category category : profile.getEntries()) {
            if (category.getName().equals(name)) {
                return category.getCount();
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void anEditedSliderIsSavedAndResetRestoresTheDefault() throws Exception {
        ProfileData.Category kids = null;
        for (ProfileData.Category category : profile().getEntries()) {
            // Keeps the last entry named Kids; kids stays null when the profile has none.
            kids = category.getName().equals("Kids") ? category : kids;
        }
        CategorySlider slider = new CategorySlider(RuntimeEnvironment.getApplication());
        slider.setCategoryData(kids);
        slider.setSeekBarProgressListener((changed, progress, byUser) -> { });
        // Calls the slider's own seek bar callback as if the user dragged it to 80. The value must
        // reach the bound Kids category, because updateProfile below saves it and the stored count
        // must then read 80.
        slider.onProgressChanged((SeekBar) slider.findViewById(R.id.recommendation_category_seekbar), 80, true);

        // updateProfile must report that it started a save, and the next finished task must
        // succeed.
        assertTrue(new ProfileTask().updateProfile(backend.listener));
        assertTrue(backend.next().isSuccessful());
        assertEquals(80, count(profile(), "Kids"));

        // Reset must bring Kids back from 80 to its default of 0.
        new ProfileTask().resetProfile(backend.listener);
        assertTrue(backend.next().isSuccessful());
        assertEquals(0, count(profile(), "Kids"));
    }

    @Test
    public void aMoodSendsItsOverridesAndTheDialogClosesAfterItsCountdown() throws Exception {
        profile();
        // A sign-in that is not remembered ends when the app starts again (MainFragmentActivity.onResume).
        AuthData.loadCurrent().setRemember(true);
        // Builds the activity only after the first profile request, so the stored profile already
        // exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecommendationMoodFragment mood = new RecommendationMoodFragment();
        mood.show(activity.getSupportFragmentManager(), "RecommendationMoodFragment");
        // Idles the main looper so the dialog fragment is attached and its view exists before the
        // click.
        shadowOf(Looper.getMainLooper()).idle();

        mood.getView().findViewById(R.id.mood_happy).performClick();
        // The mood's save finishes off the main thread. Up to 100 rounds of 20 ms, about two
        // seconds, re-read the profile until Family reaches 100.
        for (int i = 0; i < 100 && count(profile(), "Family") != 100; i++) {
            Thread.sleep(20);
        }
        assertEquals(100, count(profile(), "Family"));

        // Advancing simulated time by three seconds lets the dialog's countdown run out, after
        // which the dialog must have removed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(mood.isAdded());
    }

    /** The recommendations as the app requests them, the first item's id of each. */
    private String recommended(int position) throws InterruptedException {
        // Runs the request and waits for it to succeed, then reads the list the task stored under
        // the recommendations object id.
        new RecommendationsTask(backend.listener).execute();
        assertTrue(backend.next().isSuccessful());
        return ((RecommendationsState) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateInstance("RECOMMENDATIONS_OBJ_ID",
                RecommendationsState.class).getValue()).getRecommendation(position).getMediaId();
    }

    /** The recommendation list page (My stuff, For you, Recommended: see all) with the profile loaded. */
    private MainActivity listPage() throws Exception {
        // Profile and recommendations are loaded before the activity starts, and the sign-in is
        // marked remembered, so the list page opens for anna with data.
        profile();
        recommended(0);
        AuthData.loadCurrent().setRemember(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the startup fragment, My stuff, before opening the recommendation list on top
        // of it.
        runUntil(() -> activity.getFragment() instanceof MyStuffFragment2);
        activity.startActivityAnimated(RecommendationListFragment.class, "RecommendationListFragment", new Bundle(), true);
        runUntil(() -> activity.getFragment() instanceof RecommendationListFragment);
        return activity;
    }

    @Test
    public void theEditorsSlidersReRankTheListAndClosingRedrawsTheChart() throws Exception {
        MainActivity activity = listPage();
        // Before any edit, vod-2 holds second place; the assert after closing the editor shows the
        // change.
        assertEquals("vod-2", recommended(1));
        // The more-info menu item opens the details page, and its edit button opens the editor. A
        // visible Family label means the editor's sliders are drawn.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.grid_more_info));
        runUntil(() -> activity.getFragment() instanceof RecommendationDetailsFragment);
        activity.findViewById(R.id.edit_btn).performClick();
        runUntil(() -> activity.getFragment() != null && !shown(activity.getFragment().getView(), "Family").isEmpty());
        View slider = shown(activity.getFragment().getView(), "Family").get(0);
        // Climbs from the Family label up the view tree to its enclosing CategorySlider, to reach
        // that slider's own seek bar.
        while (!(slider instanceof CategorySlider)) {
            slider = (View) slider.getParent();
        }
        ((SeekBar) slider.findViewById(R.id.recommendation_category_seekbar)).setProgress(100);
        // Closing the editor returns to the details page, whose pie chart must now hold a single
        // entry whose data is the Family category.
        activity.findViewById(R.id.close_dialog).performClick();

        runUntil(() -> activity.getFragment() instanceof RecommendationDetailsFragment);
        PieChart chart = activity.findViewById(R.id.pieChart1);
        assertEquals(1, chart.getData().getDataSet().getEntryCount());
        assertEquals("Family", ((ProfileData.Category) chart.getData().getDataSet().getEntryForIndex(0).getData()).getName());
        // vod-7, the other Family item, moves up to the second place.
        for (int i = 0; i < 100 && !recommended(1).equals("vod-7"); i++) {
            // The saved edit reaches the backend asynchronously, so the list is re-requested for
            // up to about two seconds.
            Thread.sleep(20);
        }
        assertEquals("vod-7", recommended(1));
    }

    @Test
    public void confirmingTheLockWithoutEditsLocksTheProfile() throws Exception {
        MainActivity activity = listPage();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.grid_more_info));
        runUntil(() -> activity.getFragment() instanceof RecommendationDetailsFragment);
        activity.findViewById(R.id.edit_btn).performClick();
        runUntil(() -> activity.getFragment() != null && !shown(activity.getFragment().getView(), "Family").isEmpty());
        // The lock button opens a confirmation dialog. lockDialog finds it by its message text,
        // and its positive button confirms the lock.
        activity.getFragment().getView().findViewById(R.id.rec_lock_btn).performClick();
        runUntil(() -> lockDialog(activity) != null);
        lockDialog(activity).findViewById(R.id.item_button_pozitive).performClick();

        // Each check re-requests the recommendations and reads the lock flag, for up to about two
        // seconds.
        for (int i = 0; i < 100 && !locked(); i++) {
            Thread.sleep(20);
        }
        assertTrue(locked());
    }

    /** The shown dialog that asks to lock the profile. */
    private static View lockDialog(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                View root = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
                if (!shown(root, activity.getString(R.string.lock_profile_msg)).isEmpty()) {
                    return root;
                }
            }
        }
        return null;
    }

    private boolean locked() throws InterruptedException {
        // Refreshes the recommendations from the backend before the flag is read, so it reflects
        // the server's state rather than an earlier copy.
        recommended(0);
        return ((RecommendationsState) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateInstance("RECOMMENDATIONS_OBJ_ID",
                RecommendationsState.class).getValue()).isLocked();
    }

    @Test
    public void closingTheMoodReturnsToTheList() throws Exception {
        MainActivity activity = listPage();
        // Picking a mood from the list page's menu must close the picker and return to the list,
        // which then shows The Long Road.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mood));
        runUntil(() -> activity.findViewById(R.id.mood_happy) != null);
        activity.findViewById(R.id.mood_happy).performClick();
        runUntil(() -> activity.getFragment() instanceof RecommendationListFragment);
        assertTrue(activity.getFragment() instanceof RecommendationListFragment);
        runUntil(() -> !shown(activity.getFragment().getView(), "The Long Road").isEmpty());
        assertFalse(shown(activity.getFragment().getView(), "The Long Road").isEmpty());
    }
}
