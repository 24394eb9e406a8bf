package com.solvodor.duview.ui;

import static com.solvodor.duview.backend.BackendRule.runUntil;
import static com.solvodor.duview.backend.BackendRule.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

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


/** The trailers list: the VOD tab's fifth page, and the same list opened on its own with its mood item. */
@RunWith(RobolectricTestRunner.class)
public class VodListFragmentTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void start() throws Exception {
        MvpObject2.preserveEssential(); // feeds cached by earlier tests name their backends
    }

    @Test
    public void theTrailersPageListsTheTrailersAndTheListsMoodItemOpensTheMoodPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> shown(activity.findViewById(R.id.content_frame), "Recently added").size() > 0);
        ((TabLayout) activity.findViewById(R.id.secondary_tabs)).getTabAt(4).select();
        runUntil(() -> shown(activity.findViewById(R.id.content_frame), "The Long Road").size() > 0);
        assertEquals(1, shown(activity.findViewById(R.id.content_frame), "The Long Road").size());
        assertEquals(1, shown(activity.findViewById(R.id.content_frame), "Garden Friends").size());

        // For You's "see all" opens the same list on its own, where the toolbar offers the mood item.
        activity.startActivityAnimated(VodListFragment.class, "VodListFragment", new Bundle(), true);
        runUntil(() -> activity.getFragment() instanceof VodListFragment);
        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.mood, 0);
        runUntil(() -> activity.getFragment() instanceof RecommendationMoodFragment);
        assertTrue(activity.getFragment() instanceof RecommendationMoodFragment);
    }
}
