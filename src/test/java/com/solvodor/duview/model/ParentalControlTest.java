package com.solvodor.duview.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The parental PIN and level of a signed-in account, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {

    private BackendServer server;
    private final List<Task> answered = new ArrayList<>();
    private final ResultListener listener = (task, cancelled) -> answered.add(task);
    private ParentalControl control;

    @Before
    public void signIn() throws Exception {
        server = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, server.getBaseUrl());
        AuthData auth = AuthData.loadCurrent();
        auth.readJson(new JSONObject().put("signInResponse", new JSONObject()
                .put("userName", "anna").put("userId", "1001").put("token", Sessions.open("anna"))), null);
        auth.setAnonymous(false);
        control = ParentalControl.recreate();
    }

    @After
    public void stop() {
        ParentalControl.release();
        server.stop();
        System.clearProperty(AppConfig.BACKEND_PROPERTY);
    }

    /** The request that answers next. */
    private Task await() throws InterruptedException {
        int before = answered.size();
        for (int i = 0; i < 500 && answered.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answered.get(before);
    }

    /** The status the server answered the next request with. */
    private int answer() throws InterruptedException {
        Task task = await();
        assertTrue(task.isSuccessful());
        return ((HttpResponse) task.getResult()).getStatusCode();
    }

    @Test
    public void theLevelIsSavedWithTheRightPinOnly() throws Exception {
        control.setServerParentalLevel("0000", 5, listener);
        assertEquals(403, answer());
        assertFalse(control.getServerLevel() == 5);

        control.setServerParentalLevel("1234", 5, listener);
        assertEquals(200, answer());
        assertEquals(5, control.getServerLevel());

        ParentalControl fresh = ParentalControl.recreate();
        fresh.fetchLevelWithCallback(listener);
        await();
        assertEquals(5, fresh.getServerLevel());
    }

    @Test
    public void changingThePinNeedsTheOldOne() throws Exception {
        control.changePin("5678", "0000", listener);
        assertEquals(403, answer());
        control.changePin("5678", "1234", listener);
        assertEquals(200, answer());

        control.checkPin("1234", listener);
        assertEquals(403, answer());
        assertTrue(control.isEnabled());
        control.checkPin("5678", listener);
        assertEquals(200, answer());
        assertFalse(control.isEnabled());
    }

    @Test
    public void lockedChannelsAreKeptAndRefusedUntilThePinIsGiven() throws Exception {
        AuthData auth = AuthData.loadCurrent();
        auth.setActiveParental(true);
        auth.setLockedChannels(Collections.singleton("ch-101"));

        assertEquals(Collections.singleton("ch-101"), auth.getLockedChannels());
        assertEquals(0, control.checkChannels("ch-101"));
        assertEquals(1, control.checkChannels("ch-102"));

        control.checkPin("1234", listener);
        assertEquals(200, answer());
        assertEquals(1, control.checkChannels("ch-101"));
    }
}
