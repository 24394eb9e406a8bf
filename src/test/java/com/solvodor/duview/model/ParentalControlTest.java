/*
 * Tests ParentalControl's PIN check, PIN change and server level against the backend, where anna's
 * PIN starts as 1234. Each test signs anna in with a fresh session token and recreates the
 * ParentalControl instance, releasing it afterwards so no state carries over. Requests report to
 * the rule's listener, and answer takes the next finished task in order and returns its HTTP
 * status. Each request is therefore followed by exactly one answer or next.
 */
package com.solvodor.duview.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;


import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.settings.callbacks.ParentalPinFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The parental PIN and level of a signed-in account, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    private ParentalControl control;

    @Before
    public void signIn() throws Exception {
        BackendRule.signIn("anna", Sessions.open("anna"));
        // The instance is recreated after the sign-in, replacing any that an earlier test left
        // behind.
        control = ParentalControl.recreate();
    }

    @After
    public void stop() {
        ParentalControl.release();
    }

    /** The status the server answered the next request with. */
    private int answer() throws InterruptedException {
        Task task = backend.next();
        // A refusal still counts as a successful request: a 403 passes this check and only a
        // request with no answer at all fails it.
        assertTrue(task.isSuccessful());
        // The cast holds because these requests carry an HttpResponse as their result.
        return ((HttpResponse) task.getResult()).getStatusCode();
    }

    @Test
    public void theLevelIsSavedWithTheRightPinOnly() throws Exception {
        control.setServerParentalLevel("0000", 5, backend.listener);
        assertEquals(403, answer());
        // Only checks that the refused level was not applied, since the level held beforehand is
        // not fixed.
        assertFalse(control.getServerLevel() == 5);

        control.setServerParentalLevel("1234", 5, backend.listener);
        assertEquals(200, answer());
        assertEquals(5, control.getServerLevel());

        // A fresh instance has to fetch the level, so reading 5 here shows the server kept it.
        ParentalControl fresh = ParentalControl.recreate();
        fresh.fetchLevelWithCallback(backend.listener);
        backend.next();
        assertEquals(5, fresh.getServerLevel());
    }

    @Test
    public void aLevelTheServerNeverGotIsNotApplied() throws Exception {
        // With the server gone the request fails outright, and the level must stay as it was.
        backend.stop();
        control.setServerParentalLevel("1234", 5, backend.listener);
        assertFalse(backend.next().isSuccessful());
        assertFalse(control.getServerLevel() == 5);
    }

    @Test
    public void aRefusedPinAfterAnAcceptedOneRestoresTheRestrictions() throws Exception {
        // An accepted PIN lifts the restrictions (isEnabled false), and a refused one afterwards
        // turns them back on.
        control.checkPin("1234", backend.listener);
        assertEquals(200, answer());
        assertFalse(control.isEnabled());
        control.checkPin("0000", backend.listener);
        assertEquals(403, answer());
        assertTrue(control.isEnabled());
    }

    @Test
    public void changingThePinNeedsTheOldOne() throws Exception {
        control.changePin("5678", "0000", backend.listener);
        assertEquals(403, answer());
        control.changePin("5678", "1234", backend.listener);
        assertEquals(200, answer());

        // After the change the old PIN is refused and the new one is accepted.
        control.checkPin("1234", backend.listener);
        assertEquals(403, answer());
        assertTrue(control.isEnabled());
        control.checkPin("5678", backend.listener);
        assertEquals(200, answer());
        assertFalse(control.isEnabled());
    }

    @Test
    public void aPinChangeAnsweredOnTheParentalScreenEndsThere() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackendRule.runUntil(() -> activity.getFragment() != null);
        // Signed in after the activity is up, then moved to the PIN screen, whose fragment
        // receives the change's answer.
        BackendRule.signIn("anna", Sessions.open("anna"));
        activity.startActivityAnimated(ParentalPinFragment.class, "ParentalPinFragment", new Bundle(), true);
        BackendRule.runUntil(() -> activity.getFragment() instanceof ParentalPinFragment);

        Task change = ParentalControl.getInstance().changePin("5678", "0000", (ParentalPinFragment) activity.getFragment());
        // The simulated clock is moved until the fragment has handled the answer and the task is
        // no longer marked as a pending PIN change.
        BackendRule.runUntil(() -> !ParentalControl.getInstance().isChangePinRequest(change));
        assertFalse(ParentalControl.getInstance().isChangePinRequest(change));
    }

    @Test
    public void lockedChannelsAreKeptAndRefusedUntilThePinIsGiven() throws Exception {
        AuthData auth = AuthData.loadCurrent();
        // Parental control is switched on and one channel is locked before any PIN is given.
        auth.setActiveParental(true);
        auth.setLockedChannels(Collections.singleton("ch-101"));

        assertEquals(Collections.singleton("ch-101"), auth.getLockedChannels());
        // checkChannels gives 0 for a locked channel while the PIN is still needed, and 1 for an
        // open one.
        assertEquals(0, control.checkChannels("ch-101"));
        assertEquals(1, control.checkChannels("ch-102"));

        control.checkPin("1234", backend.listener);
        assertEquals(200, answer());
        // Once the PIN is accepted, the locked channel is allowed too.
        assertEquals(1, control.checkChannels("ch-101"));
    }
}
