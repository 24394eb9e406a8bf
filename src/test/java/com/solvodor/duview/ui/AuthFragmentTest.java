/*
 * Drives MainActivity under Robolectric against BackendRule's backend. The signIn helpers open the
 * My Stuff tab at position 2, fill the sign-in form and click login. The tests then use runUntil
 * to wait for the fragment or view the outcome leads to. Results are checked in
 * AuthData.loadCurrent, the stored session, and in which fragment the activity shows. Other test
 * classes call the public signIn to start out signed in.
 */
package com.solvodor.duview.ui;

import static com.solvodor.duview.backend.BackendRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.AnonymousTabFragment;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.solvodor.duview.utils.LogOffDialogView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Sign in from the My Stuff tab of an anonymous user, and sign out through the log-off dialog. */
@RunWith(RobolectricTestRunner.class)
public class AuthFragmentTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    /**
     * A field rather than a local, so the runUntil lambdas can read it after each test assigns it.
     */
    private MainActivity activity;

    /** Opens the sign-in page of the My Stuff tab and submits the user and password. */
    public static MainActivity signIn(String user, String password) {
        // setup() takes the new activity through create, start and resume. This sign-in leaves
        // remember unticked.
        return signIn(Robolectric.buildActivity(MainActivity.class).setup().get(), user, password, false);
    }

    /**
     * Order matters: wait for the first fragment, then switch tabs, then wait for the login button
     * before filling the fields. The remember box is set both ways so its default never decides
     * the outcome.
     */
    private static MainActivity signIn(MainActivity activity, String user, String password, boolean remember) {
        runUntil(() -> activity.getFragment() != null);
        activity.getController().selectTab(2, true);
        runUntil(() -> activity.findViewById(R.id.login_button) != null);
        ((CheckBox) activity.findViewById(R.id.remember_check)).setChecked(remember);
        ((EditText) activity.findViewById(R.id.user_name)).setText(user);
        ((EditText) activity.findViewById(R.id.user_password)).setText(password);
        // The button drops clicks within 600 ms of the last one, and the device has just started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The click only starts the sign-in. Callers wait with runUntil for the fragment or
        // session it produces.
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void theRightPasswordSignsTheUserIn() {
        activity = signIn("anna", "anna-secret");
        // The tab swaps its sign-in page for MyStuffFragment2 only after the backend has replied.
        runUntil(() -> activity.getFragment() instanceof MyStuffFragment2);

        // The session is read back from storage rather than from the activity.
        AuthData authData = AuthData.loadCurrent();
        assertFalse(authData.getAnonymous());
        assertEquals("1001", authData.getUserId());
        assertEquals("anna", authData.getDisplayName());
        assertFalse(authData.getToken().isEmpty());
        assertTrue(activity.getFragment() instanceof MyStuffFragment2);
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndClearsThePassword() {
        activity = signIn("anna", "wrong");
        // The first start's Facebook prompt shows under the same tag, so the wait is for the cleared password.
        EditText password = activity.findViewById(R.id.user_password);
        runUntil(() -> password.getText().length() == 0);

        // The error is in the dialog tagged "DialogView". Its dlg_message view holds the
        // wrong-auth text.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogView");
        assertEquals(activity.getString(R.string.wrong_auth_message),
                ((TextView) dialog.getView().findViewById(R.id.dlg_message)).getText().toString());
        assertEquals("", password.getText().toString());
        // A refused sign-in leaves the stored session anonymous.
        assertTrue(AuthData.loadCurrent().getAnonymous());
    }

    @Test
    public void theSignInPageOfTheTabShowsNoCloseButton() {
        // Only a sign-in page shown as a dialog binds the close button; the tab's page has none.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> activity.getFragment() != null);
        activity.getController().selectTab(2, true);
        runUntil(() -> activity.findViewById(R.id.login_button) != null);

        // isShown is false if the close button or any of its parents is not visible.
        assertFalse(activity.findViewById(R.id.close_dialog).isShown());
    }

    @Test
    public void aRememberedUserStartsOnMyStuffAgain() {
        // The controller is kept so this first activity can be paused, stopped and destroyed
        // before a second one starts, as when the app is reopened.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        activity = signIn(first.get(), "ben", "ben-secret", true);
        runUntil(() -> activity.getFragment() instanceof MyStuffFragment2);
        first.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With remember ticked, a new activity opens straight on MyStuffFragment2 from the stored
        // session.
        runUntil(() -> again.getFragment() instanceof MyStuffFragment2);
        assertTrue(again.getFragment() instanceof MyStuffFragment2);
        // Back to My Stuff from another tab: its For You rows load again (a crash finishes the activity).
        again.getController().selectTab(0, true);
        runUntil(() -> !(again.getFragment() instanceof MyStuffFragment2));
        again.getController().selectTab(2, true);
        // Waits for a finish that must not come. The asserts after it check that the activity is
        // still running and back on My Stuff.
        runUntil(again::isFinishing);

        assertFalse(again.isFinishing());
        assertTrue(again.getFragment() instanceof MyStuffFragment2);
        // The remembered session still names ben as its user.
        assertEquals("ben", AuthData.loadCurrent().getAuthUser());
    }

    @Test
    public void signingOutClearsTheSession() {
        activity = signIn("ben", "ben-secret");
        runUntil(() -> activity.getFragment() instanceof MyStuffFragment2);
        assertFalse(AuthData.loadCurrent().getAnonymous());
        // The log-off dialog is shown directly on the activity's fragment manager, not reached
        // through a menu.
        LogOffDialogView dialog = LogOffDialogView.newInstance(true, "Sign out?", new Bundle(), false);
        dialog.show(activity.getSupportFragmentManager(), "LogOffDialogView");
        runUntil(() -> dialog.getView() != null);
        // The positive button confirms the sign-out.
        dialog.getView().findViewById(R.id.button_pozitive).performClick();
        runUntil(() -> activity.getFragment() instanceof AnonymousTabFragment);

        AuthData authData = AuthData.loadCurrent();
        assertTrue(authData.getAnonymous());
        // Signing out leaves an empty token and user id rather than null.
        assertEquals("", authData.getToken());
        assertEquals("", authData.getUserId());
        assertTrue(activity.getFragment() instanceof AnonymousTabFragment);
    }
}
