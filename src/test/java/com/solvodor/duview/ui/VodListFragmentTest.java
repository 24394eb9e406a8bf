package com.solvodor.duview.ui;

import static com.solvodor.duview.backend.BackendRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.ui.recommendations.details.RecommendationMoodFragment;
import com.solvodor.duview.uirevamp.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The trailers list: the VOD tab's fifth page, and the same list opened on its own with its mood item. */
@RunWith(RobolectricTestRunner.class)
public class VodListFragmentTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void start() throws Exception {
        MvpObject2.preserveEssential(); // feeds cached by earlier tests name their backends
    }

    private static int shown(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.content_frame).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !view.isShown());
        return found.size();
    }

    @Test
    public void theTrailersPageListsTheTrailersAndTheListsMoodItemOpensTheMoodPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> shown(activity, "Recently added") > 0);
        ((TabLayout) activity.findViewById(R.id.secondary_tabs)).getTabAt(4).select();
        runUntil(() -> shown(activity, "The Long Road") > 0);
        assertEquals(1, shown(activity, "The Long Road"));
        assertEquals(1, shown(activity, "Garden Friends"));

        // For You's "see all" opens the same list on its own, where the toolbar offers the mood item.
        activity.startActivityAnimated(VodListFragment.class, "VodListFragment", new Bundle(), true);
        runUntil(() -> activity.getFragment() instanceof VodListFragment);
        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.mood, 0);
        runUntil(() -> activity.getFragment() instanceof RecommendationMoodFragment);
        assertTrue(activity.getFragment() instanceof RecommendationMoodFragment);
    }
}
