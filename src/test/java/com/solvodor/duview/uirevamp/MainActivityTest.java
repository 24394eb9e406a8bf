/*
 * Launches MainActivity under Robolectric with BackendRule and checks where navigation lands. It
 * covers the four tabs and their fragments, the VOD tab's rows, signing in from a remembered
 * account, the token error dialog, deep links, and the line-up dialog. shown reads the fragment in
 * content_frame, and launch waits with runUntil until there is one, so every test starts from a
 * placed page.
 */
package com.solvodor.duview.uirevamp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.player.PlayerController;
import com.solvodor.duview.player.PlayerView;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.AnonymousTabFragment;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.solvodor.duview.uirevamp.tabfragments.settings.InformationSettingsFragment;
import com.solvodor.duview.uirevamp.tabfragments.tv.TvTabFragment;
import com.solvodor.duview.uirevamp.tabfragments.vod.VodTabFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import static com.solvodor.duview.backend.BackendRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static MainActivity launch(Intent intent) {
        // A null intent is a plain start with no link.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        runUntil(() -> shown(activity) != null);
        return activity;
    }

    @Test
    public void anAnonymousUserStartsAtTheVodTabAndEachTabShowsItsFragment() {
        MainActivity activity = launch(null);
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(0, activity.getController().getSelectedPosition());
        assertTrue(shown(activity) instanceof VodTabFragment);

        // Fragments in tab order. The loop walks from the last tab to the first, so each select
        // changes the tab; position 0 is already selected at start.
        Class<?>[] expected = {VodTabFragment.class, TvTabFragment.class, AnonymousTabFragment.class, InformationSettingsFragment.class};
        for (int position = expected.length - 1; position >= 0; position--) {
            Class<?> page = expected[position];
            tabs.getTabAt(position).select();
            // page is a fresh local on each pass, so the lambda can use it.
            runUntil(() -> page.isInstance(shown(activity)));
            assertTrue(position + ": " + shown(activity), page.isInstance(shown(activity)));
        }
    }

    @Test
    public void theVodTabOpensOnTheNonEmptyRowsOfWhatsNew() {
        MainActivity activity = launch(null);
        runUntil(() -> BackendRule.shown(activity.getWindow().getDecorView(), "Recently added").size() > 0);

        // Recently added is shown once, and Coming soon is not shown at all, as the test's name
        // expects for the empty rows of What's new.
        assertEquals(1, BackendRule.shown(activity.getWindow().getDecorView(), "Recently added").size());
        assertEquals(0, BackendRule.shown(activity.getWindow().getDecorView(), "Coming soon").size());
    }

    @Test
    public void aRememberedUserSignsInAndLandsOnMyStuff() {
        // The stored token is "expired". commit writes at once, so loadFromPreferences reads these
        // values, and the app opens on the sign-in page.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("remember", true).putString("token", "expired").putString("MvpAuthUser", "anna").commit();
        AuthData.loadCurrent().loadFromPreferences();
        MainActivity activity = launch(null);
        assertTrue(shown(activity) instanceof AuthFragment);

        ((EditText) activity.findViewById(R.id.user_name)).setText("anna");
        ((EditText) activity.findViewById(R.id.user_password)).setText("anna-secret");
        activity.findViewById(R.id.login_button).performClick();
        runUntil(() -> shown(activity) instanceof MyStuffFragment2);

        // After signing in, the app switches to tab 2 and shows My stuff.
        assertEquals(2, activity.getController().getSelectedPosition());
        assertTrue(shown(activity) instanceof MyStuffFragment2);
    }

    @Test
    public void theTokenDialogsLoginButtonOpensTheSignInPage() {
        MainActivity activity = launch(null);
        // A TOKEN error dialog. Its positive button must open the sign-in page.
        new PlayerView(activity).showErrorDialog("", "expired", PlayerController.ErrorType.TOKEN);
        ShadowDialog.getLatestDialog().findViewById(R.id.item_button_pozitive).performClick();
        runUntil(() -> shown(activity) instanceof AuthFragment);

        assertTrue(shown(activity) instanceof AuthFragment);
    }

    @Test
    public void aDeepLinkWithAMenuNameSelectsItsTabAndPage() {
        // menuName Guide selects tab 1, and inside the TV tab selects index 1.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://mediaapp.example?menuName=Guide&channelId=ch-101&startDateTime=2026-01-01T10:00:00"));
        MainActivity activity = launch(link);

        assertEquals(1, activity.getController().getSelectedPosition());
        assertTrue(shown(activity) instanceof TvTabFragment);
        assertEquals(1, ((TvTabFragment) shown(activity)).getSelectedIndex());
    }

    @Test
    public void aProgramLinkWithoutAStartTimeOpensItsChannel() {
        // With a channel and no startDateTime, the link opens the details fragment instead.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mediaapp.example?menuName=Guide&channelId=ch-101"));
        MainActivity activity = launch(link);
        runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1") != null);

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_1"));
    }

    @Test
    public void aLineUpIdWithAPhoneSymbolFindsNoChannelAndTheGuideStays() {
        MainActivity activity = launch(null);
        // Opens the TV tab on its second page and waits until channel number 101 is shown, so the
        // guide has loaded.
        activity.getController().selectTabWithSecondary(1, true, 1);
        runUntil(() -> shown(activity) instanceof TvTabFragment
                && BackendRule.shown(activity.getWindow().getDecorView(), "101").size() > 0);

        shadowOf(activity).clickMenuItem(R.id.grid_default_go_to);
        runUntil(() -> lineUpDialog(activity) != null && lineUpDialog(activity).getDialog() != null);
        Dialog dialog = lineUpDialog(activity).getDialog();
        ((EditText) dialog.findViewById(R.id.lineup_id)).setText("*");
        dialog.findViewById(R.id.item_go).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.isShowing());
        assertTrue(shown(activity) instanceof TvTabFragment);
    }

    private static DialogFragment lineUpDialog(MainActivity activity) {
        // The dialog fragment is found by its tag; it is null until the menu item has opened it.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EditTextDialogView");
    }
}
