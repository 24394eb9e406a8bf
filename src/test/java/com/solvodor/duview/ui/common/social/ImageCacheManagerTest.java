/*
 * Checks that logging out through the ImageCacheManager singleton clears a saved Twitter account
 * and notifies observers. A user name and token are saved through AuthData, and a lambda observer
 * that records each notification is registered. The test then logs out and checks the result three
 * ways: the manager's isLoggedIn flag, a fresh AuthData load, and the raw default shared
 * preferences entry.
 */
package com.solvodor.duview.ui.common.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheManagerTest {

    @Test
    public void logoutForgetsTheStoredTwitterUserAndTellsTheObservers() {
        AuthData authData = AuthData.loadCurrent();
        authData.setTwitterUserName("viewer");
        authData.setTwitterUserToken("token-1");
        authData.saveToPreferences();
        List<Object> heard = new ArrayList<>();
        Observer observer = (observable, data) -> heard.add(observable);
        ImageCacheManager.INSTANCE.registerObserver(observer);

        ImageCacheManager.INSTANCE.logout();
        // Unregistering before the asserts takes this observer out of the singleton's list, so it
        // is not still registered when later tests run.
        ImageCacheManager.INSTANCE.unregisterObserver(observer);

        assertFalse(ImageCacheManager.INSTANCE.isLoggedIn());
        assertEquals("", AuthData.loadCurrent().getTwitterUserName());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("TWITER_USER_NAME", null));
        // Logout must notify this observer exactly once; no notification or a repeated one fails
        // here.
        assertEquals(1, heard.size());
    }
}
