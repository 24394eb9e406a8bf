/*
 * Runs the crash handler on an activity with a given count of earlier crashes and checks the
 * restart it starts. The restart should target the main activity with the count raised by one, up
 * to a fifth crash, and no restart should follow once five crashes came before.
 */
package com.solvodor.duview.app;

import android.app.Activity;
import android.content.Intent;

import com.solvodor.duview.uirevamp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /** The handler ends the process with System.exit; here that exit becomes an exception. */
    @SuppressWarnings("removal")
    private static Intent crash(Activity activity, int crashesBefore) {
        SecurityManager previous = System.getSecurityManager();
        // checkPermission is overridden to allow everything, so this manager blocks only exit;
        // restoring the previous manager in finally needs that permission too.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            new CrashHandler(activity, crashesBefore).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException exited) {
            // the process would end here
        } finally {
            System.setSecurityManager(previous);
        }
        // Null when the handler started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aCrashRestartsTheMainActivityUpToFiveTimesInARow() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        Intent restart = crash(activity, 0);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(1, restart.getIntExtra(CrashHandler.crashCountKey, -1));
        // Four earlier crashes still restart, carrying count 5; with five earlier crashes, below,
        // nothing is started.
        assertEquals(5, crash(activity, 4).getIntExtra(CrashHandler.crashCountKey, -1));

        assertNull(crash(activity, 5));
    }
}
