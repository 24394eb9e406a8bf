package com.solvodor.duview.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Registering this device for a signed-in account that already holds the most devices it may. */
@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceTaskTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void signInWithTwoOtherDevices() throws Exception {
        RequestParams login = new RequestParams("1.0", "json");
        login.put("userName", AppConfig.getInstance().getAccountBaseUrl() + "/anna");
        login.put("password", "anna-secret");
        AuthData authData = (AuthData) backend.run(new HttpTask(backend.listener, AuthData.class, AppConfig.getInstance().getApiUrl(), login)).getResult();
        authData.setAnonymous(false);
        authData.publish();
        for (String device : new String[]{"tablet", "phone"}) {
            RequestParams params = new RequestParams("1.0");
            params.put("_serialId", device);
            params.put("token", authData.getToken());
            assertTrue(backend.run(new HttpTask(backend.listener, null, AppConfig.getInstance().getRegisterDevicesUrl(), params)).isSuccessful());
        }
    }

    @Test
    public void aRefusedRegistrationClearsTheDevicesAndRetriesOnce() throws Exception {
        // Two devices are the most an account may hold: this one registers only once they are cleared.
        assertTrue(backend.run(new RegisterDeviceTask(backend.listener)).isSuccessful());

        // Without a valid token the retry fails too, and so does the task.
        AuthData expired = new AuthData();
        expired.publish();
        assertFalse(backend.run(new RegisterDeviceTask(backend.listener)).isSuccessful());
    }
}
