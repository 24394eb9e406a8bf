/*
 * Drives the VOD tab in a MainActivity started fresh before each test: choosing a category in the
 * filter dialog, opening a row's see-all list and an item's details, and viewing the rows as a
 * kids profile. Cached feeds are cut back to the essential ones before the activity starts. After
 * each test, the chosen filter and the dirty flag are cleared on the shared AuthData. Most steps
 * click a view and then use runUntil to wait for the next screen or text.
 */
package com.solvodor.duview.ui.vodcategories;

import static com.solvodor.duview.backend.BackendRule.runUntil;
import static com.solvodor.duview.backend.BackendRule.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.ui.common.MediaSeeAllFragment;
import com.solvodor.duview.ui.common.PlayerViewPagerFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.vod.VodTabFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** The VOD tab's What's new page as a user drives it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VodCategoriesFragmentTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    /**
     * Started in start for every test; the kids test builds a second activity of its own.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        MvpObject2.preserveEssential(); // feeds cached by earlier tests name their backends
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        AuthData.loadCurrent().setLastQuery(""); // the filter chosen stays with the (process-wide) user
        AuthData.loadCurrent().setDirty(false);
    }

    /**
     * Returns the text of the TextView with the given id, or an empty string while the page or
     * view does not exist yet, so runUntil conditions can poll it before the screen is built.
     */
    private static String text(View page, int id) {
        TextView view = page == null ? null : page.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void theFilterDialogsCategoryNarrowsTheRows() {
        View rows = activity.findViewById(R.id.content_frame);
        // Both rows must show before the filter changes; otherwise the later absence of What's new
        // would prove nothing.
        runUntil(() -> shown(rows, "What's new").size() > 0 && shown(rows, "Recently added").size() > 0);
        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.grid_default_filter, 0);
        // The dialog is found by its tag and counts as listed only once its Kids entry is shown;
        // the same supplier serves the wait and the assert.
        BooleanSupplier listed = () -> {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tv_or_vod_caterory_dialog");
            return dialog != null && shown(dialog.getView(), "Kids").size() > 0;
        };
        runUntil(listed);
        assertTrue(listed.getAsBoolean());

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tv_or_vod_caterory_dialog");
        View row = shown(dialog.getView(), "Kids").get(0);
        // Climbs from the Kids label to the filter row that takes the click.
        while (row.getId() != R.id.filter_layout) {
            row = (View) row.getParent();
        }
        row.performClick();
        // With Kids chosen, What's new must disappear and exactly one Recently added row must
        // remain.
        runUntil(() -> shown(rows, "What's new").isEmpty() && shown(rows, "Recently added").size() > 0);
        assertEquals(0, shown(rows, "What's new").size());
        assertEquals(1, shown(rows, "Recently added").size());
    }

    @Test
    public void seeAllListsARowAndAnItemOpensItsDetails() {
        runUntil(() -> activity.findViewById(R.id.see_all) != null);
        // The first see-all link in the layout opens a list whose first item is Garden Friends.
        activity.findViewById(R.id.see_all).performClick();
        runUntil(() -> activity.getFragment() instanceof MediaSeeAllFragment
                && text(activity.getFragment().getView(), R.id.item_title).equals("Garden Friends"));
        assertEquals("Garden Friends", text(activity.getFragment().getView(), R.id.item_title));

        // Clicking the item opens the details pager under the DETAILS_FRAGMENT_1 tag. A non-empty
        // duration means its data has loaded, and it must read 12 min.
        activity.getFragment().getView().findViewById(R.id.description_layout).performClick();
        View details = activity.findViewById(R.id.program_details_pager_holder_1);
        runUntil(() -> text(details, R.id.item_duration_value).length() > 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1") instanceof PlayerViewPagerFragment);
        assertEquals("Garden Friends", text(details, R.id.item_title));
        assertEquals("12 min", text(details, R.id.item_duration_value));
    }

    @Test
    public void aKidsProfileAtTheUnboundedLevelSeesTheRows() throws Exception {
        // Signs in anna with a fresh session, remembered and as the auth user, with kids mode on,
        // so the new activity starts in that profile. The finally block turns kids mode off and
        // marks the user anonymous, so later tests do not inherit this sign-in.
        BackendRule.signIn("anna", Sessions.open("anna"));
        AuthData.loadCurrent().setRemember(true);
        AuthData.loadCurrent().setAuthUser("anna");
        AuthData.loadCurrent().setKidsMode(true);
        try {
            MainActivity kids = Robolectric.buildActivity(MainActivity.class).setup().get();
            runUntil(() -> kids.getFragment() != null);
            kids.getController().selectTab(0, true);
            runUntil(() -> kids.getFragment() instanceof VodTabFragment);
            View rows = kids.findViewById(R.id.content_frame);
            runUntil(() -> shown(rows, "Recently added").size() > 0);
            // In kids mode the tab must show exactly one Recently added row.
            assertEquals(1, shown(rows, "Recently added").size());
        } finally {
            AuthData.loadCurrent().setKidsMode(false);
            AuthData.loadCurrent().setAnonymous(true);
        }
    }
}
