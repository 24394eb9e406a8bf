/*
 * Builds the main activity and adds a ShareAndInfoFragment into its content frame before each
 * test. Some tests drive the fragment's item list directly, and others go through the Settings tab
 * of the real window. Those tests cover night mode, clearing the cache after a confirm dialog, and
 * the terms row setting a flag in AuthData.
 */
package com.solvodor.duview.uirevamp.tabfragments.settings.callbacks;

import static com.solvodor.duview.backend.BackendRule.runUntil;
import static com.solvodor.duview.backend.BackendRule.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.content.res.Configuration;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DeviceInfo;
import com.solvodor.duview.utils.ErrorDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/** The share-and-info settings rows: night mode, clear cache and the terms row. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndInfoFragmentTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    /**
     * Kept so a test can recreate the activity and reach its fragment manager.
     */
    private ActivityController<MainActivity> controller;
    private ShareAndInfoFragment fragment;

    @Before
    public void open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        fragment = new ShareAndInfoFragment();
        // commitNow runs the transaction at once, so the fragment's items exist before any test
        // taps them.
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, fragment, "ShareAndInfoFragment").commitNow();
    }

    /** Taps the title of the row at the position setupItems gives it. */
    private void tapRow(int position) {
        // The row's own click handler is called with the title's id and a null first argument,
        // skipping any view lookup.
        fragment.items.get(position).onItemClick(null, R.id.config_item_title);
        // Runs whatever the click posted to the main thread before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Settings tab, at its Information page, once its rows are laid out. */
    private View openSettingsTab() {
        MainActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        // The last tab is taken to be Settings; the wait below ends once the "About" row is on
        // screen.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        runUntil(() -> shown(activity.getWindow().getDecorView(), "About").size() > 0);
        return activity.getWindow().getDecorView();
    }

    @Test
    public void theSettingsTabListsTheInformationRows() {
        View window = openSettingsTab();
        for (String row : Arrays.asList("Connect Facebook", "Connect Twitter", "Night mode (Off)", "Clear cache",
                "Terms and conditions", "About")) {
            // Each row is expected exactly once, so a duplicate or a missing label both fail, with
            // the label as the message.
            assertEquals(row, 1, shown(window, row).size());
        }
    }

    @Test
    public void leavingThePageAfterTheTwitterRowWasBoundOpensAbout() {
        View window = openSettingsTab();
        View row = shown(window, "About").get(0);
        // The label itself may not carry the listener, so the loop climbs to the nearest ancestor
        // that does.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        runUntil(() -> shown(window, "Customer care").size() > 0);
        assertEquals(1, shown(window, "Customer care").size());
    }

    private static boolean isNight(MainActivity activity) {
        int uiMode = activity.getResources().getConfiguration().uiMode;
        // Only the night bits of uiMode are compared, since the other bits hold the UI mode type.
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Test
    public void nightModeFollowsTheChosenSetting() {
        AuthData auth = AuthData.loadCurrent();
        fragment.applyNightMode(controller.get(), auth, true);
        assertTrue(auth.getNightMode());
        assertFalse(auth.getAutoNightMode());

        // Recreating picks up the configuration the night setting asked for; the old instance
        // would still show the earlier one.
        MainActivity recreated = controller.recreate().get();
        assertTrue(isNight(recreated));

        // With auto night mode on, turning night mode off on the activity is expected to leave the
        // day configuration.
        auth.setAutoNightMode(true);
        recreated.setNightMode(false);
        assertFalse(isNight(recreated));
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception {
        File folder = new File(DeviceInfo.getInstance().getCacheDirectory());
        folder.mkdirs();
        assertTrue(new File(folder, "poster.png").createNewFile());

        // Position 3 is the Clear cache row in the order the Information page lists its rows
        // (Facebook, Twitter, Night mode, Clear cache, Terms, About).
        tapRow(3);
        // The confirm dialog is shown under the tag "DialogView"; only its positive button deletes
        // the files.
        ErrorDialogFragment dialog = (ErrorDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("DialogView");
        dialog.getView().findViewById(R.id.item_button_pozitive).performClick();

        assertEquals(0, folder.listFiles().length);
    }

    @Test
    public void tappingTermsUnlocksTheDuLabsTab() {
        // The flag must start false, or the tap below would prove nothing.
        assertFalse(AuthData.loadCurrent().loadIs360Active());
        tapRow(4);
        assertTrue(AuthData.loadCurrent().loadIs360Active());
    }
}
