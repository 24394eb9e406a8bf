package com.solvodor.duview.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.ui.recommendations.details.RecommendationMoodFragment;
import com.solvodor.duview.uirevamp.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The trailers list: the VOD tab's fifth page, and the same list opened on its own with its mood item. */
@RunWith(RobolectricTestRunner.class)
public class VodListFragmentTest {

    private BackendServer backend;

    @Before
    public void start() throws Exception {
        backend = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, backend.getBaseUrl());
        MvpObject2.preserveEssential(); // feeds cached by earlier tests name their backends
    }

    @After
    public void stop() {
        backend.stop();
        System.clearProperty(AppConfig.BACKEND_PROPERTY);
    }

    private static void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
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
