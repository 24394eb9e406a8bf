/*
 * Signs in as anna, moves the main screen's fragment to tab 3 and waits for its rows. Clicking the
 * shown user name opens a dialog, and a new nickname is typed into it and confirmed. The test then
 * checks the new name on the page, runs a fresh NickNameTask fetch and expects the stored display
 * name to match.
 */
package com.solvodor.duview.uirevamp.tabfragments.mystuff;

import static org.junit.Assert.assertEquals;
import static com.solvodor.duview.backend.BackendRule.runUntil;
import static com.solvodor.duview.ui.AuthFragmentTest.signIn;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.user.profile.NickNameTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The account page of a signed-in user: a nickname change shows there and stays on the backend. */
@RunWith(RobolectricTestRunner.class)
public class MyStuffFragmentTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void aNicknameChangeShowsOnTheAccountPageAndPersists() {
        MainActivity activity = signIn("anna", "anna-secret");
        // Each runUntil polls its condition until it holds; signIn hands back the activity before
        // the fragment exists.
        runUntil(() -> activity.getFragment() instanceof MyStuffFragment2);
        ((MyStuffFragment2) activity.getFragment()).setActiveTab(3);
        runUntil(() -> activity.findViewById(R.id.log_out_in) != null);
        // A lambda can only capture effectively final locals, so the counter sits in a one-element
        // array; the condition turns true on its 21st evaluation.
        int[] rounds = {0};
        runUntil(() -> ++rounds[0] > 20); // the page's own nickname fetch ends first

        // The name label is the tap target that opens the nickname dialog, which ShadowDialog then
        // hands back as the latest one shown.
        activity.findViewById(R.id.user_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_username)).setText("Annie");
        dialog.findViewById(R.id.ok_btn).performClick();
        TextView shownName = activity.findViewById(R.id.user_name);
        runUntil(() -> "Annie".contentEquals(shownName.getText()));
        assertEquals("Annie", shownName.getText().toString());

        // Blanks the locally stored nickname first, so the display name checked below depends on
        // what the fetch brings back rather than on the value the dialog left behind.
        AuthData.loadCurrent().setConfigureUserName("");
        List<Task> finished = new ArrayList<>();
        // The callback records each finished task, so the wait below ends as soon as the fetch
        // reports back, cancelled or not.
        new NickNameTask((task, cancelled) -> finished.add(task)).fetchNick();
        runUntil(() -> !finished.isEmpty());
        assertEquals("Annie", AuthData.loadCurrent().getDisplayName());
    }
}
