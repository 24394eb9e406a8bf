package com.solvodor.duview.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Registering this device for a signed-in account that already holds the most devices it may. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class RegisterDeviceTaskTest {

    private BackendServer server;
    private final List<Task> finished = new ArrayList<>();
    private final ResultListener listener = (task, cancelled) -> finished.add(task);

    @Before
    public void signInWithTwoOtherDevices() throws Exception {
        server = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, server.getBaseUrl());
        RequestParams login = new RequestParams("1.0", "json");
        login.put("userName", AppConfig.getInstance().getAccountBaseUrl() + "/anna");
        login.put("password", "anna-secret");
        AuthData authData = (AuthData) run(new HttpTask(listener, AuthData.class, AppConfig.getInstance().getApiUrl(), login)).getResult();
        authData.setAnonymous(false);
        authData.publish();
        for (String device : new String[]{"tablet", "phone"}) {
            RequestParams params = new RequestParams("1.0");
            params.put("_serialId", device);
            params.put("token", authData.getToken());
            assertTrue(run(new HttpTask(listener, null, AppConfig.getInstance().getRegisterDevicesUrl(), params)).isSuccessful());
        }
    }

    @After
    public void stopBackend() {
        server.stop();
        System.clearProperty(AppConfig.BACKEND_PROPERTY);
    }

    private Task run(Task task) throws InterruptedException {
        task.execute();
        for (int i = 0; i < 500 && !finished.contains(task); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("task finished", finished.contains(task));
        return task;
    }

    @Test
    public void aRefusedRegistrationClearsTheDevicesAndRetriesOnce() throws Exception {
        // Two devices are the most an account may hold: this one registers only once they are cleared.
        assertTrue(run(new RegisterDeviceTask(listener)).isSuccessful());

        // Without a valid token the retry fails too, and so does the task.
        AuthData expired = new AuthData();
        expired.publish();
        assertFalse(run(new RegisterDeviceTask(listener)).isSuccessful());
    }
}
