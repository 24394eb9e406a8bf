/*
 * Exercises the backend's account endpoints by sending HttpTask requests through BackendRule:
 * sign-in, device registration up to a limit, clearing a user's devices, logout, and setting and
 * reading a nickname. Each helper builds its RequestParams and runs the task, then the test reads
 * getResult as a JSON string or the HTTP status of the error. Within one test the backend keeps
 * state between calls, so later requests see earlier registrations, logouts and nicknames.
 */
package com.solvodor.duview.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.Task;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The account services on the backend stand-in, with the requests that the sign-in
 * (AuthFragment), sign-out (logOutServer), device registration (RegisterDeviceTask) and nickname
 * (NickNameTask) send.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * The tests read the task's result as soon as run returns, so run hands back the task after it
     * has finished.
     */
    private Task get(String url, RequestParams params) throws InterruptedException {
        return backend.run(new HttpTask(backend.listener, null, url, params));
    }

    /**
     * The userName sent is the account base URL, then "/", then the user, not the bare name. The
     * "json" form asks for a JSON reply.
     */
    private Task signIn(String user, String password) throws Exception {
        RequestParams params = new RequestParams("1.0", "json");
        params.put("userName", AppConfig.getInstance().getAccountBaseUrl() + "/" + user);
        params.put("password", password);
        return get(AppConfig.getInstance().getApiUrl(), params);
    }

    /**
     * Uses schema "1.0" with no form. The token from a sign-in ties the device to that user, and
     * _serialId names the device.
     */
    private Task register(String token, String serialId) throws Exception {
        RequestParams params = new RequestParams("1.0");
        params.put("_serialId", serialId);
        params.put("account", AppConfig.getInstance().getAccount());
        params.put("token", token);
        return get(AppConfig.getInstance().getRegisterDevicesUrl(), params);
    }

    /**
     * Assumes the task failed with an HttpResponse as its error.
     */
    private static int status(Task task) {
        return ((HttpResponse) task.getError()).getStatusCode();
    }

    @Test
    public void signInChecksThePassword() throws Exception {
        // The fields sit inside a signInResponse object. User anna has id 1001.
        JSONObject reply = new JSONObject((String) signIn("anna", "anna-secret").getResult()).getJSONObject("signInResponse");
        assertEquals("1001", reply.getString("userId"));
        assertFalse(reply.getString("token").isEmpty());

        // A known user with another user's password gets 401. Its error text must not mention 404,
        // which would mean the request missed the endpoint.
        Task refused = signIn("anna", "ben-secret");
        assertEquals(401, status(refused));
        assertFalse(refused.getError().toString().contains("404"));
    }

    @Test
    public void devicesPastTheLimitAreRefusedUntilClearedAndSignOutEndsTheToken() throws Exception {
        String token = new JSONObject((String) signIn("ben", "ben-secret").getResult()).getJSONObject("signInResponse").getString("token");
        assertTrue(register(token, "device-1").isSuccessful());
        assertTrue(register(token, "device-2").isSuccessful());
        // Two devices register and the third gets 403, so this user's limit is two devices.
        assertEquals(403, status(register(token, "device-3")));

        // Clearing by user id 1002 frees ben's slots, as the next registration of device-3
        // succeeds.
        RequestParams clear = new RequestParams();
        clear.put("byUserId", "1002");
        assertTrue(get(AppConfig.getInstance().getClearDevicesUrl(), clear).isSuccessful());
        assertTrue(register(token, "device-3").isSuccessful());

        RequestParams logout = new RequestParams("1.0", "json");
        logout.put("_token", token);
        // Logging out with the token as _token ends it: the same registration now gets 401.
        assertTrue(get(AppConfig.getInstance().getLogoutUrl(), logout).isSuccessful());
        assertEquals(401, status(register(token, "device-3")));
    }

    @Test
    public void aNicknameSetIsReturnedByTheNextGet() throws Exception {
        // The set call's result is not checked; the get after it shows whether it took effect.
        RequestParams set = new RequestParams();
        set.put("userID", "1001");
        set.put("username", "Annie");
        get(AppConfig.getInstance().getNicknameServiceUrl(), set);

        RequestParams fetch = new RequestParams();
        fetch.put("userID", "1001");
        assertEquals("Annie", new JSONObject((String) get(AppConfig.getInstance().getNicknameServiceUrl(), fetch).getResult()).getString("username"));
        fetch.put("userID", "1002");
        // For a user with no nickname, username is absent or JSON null, and isNull is true in both
        // cases.
        assertTrue(new JSONObject((String) get(AppConfig.getInstance().getNicknameServiceUrl(), fetch).getResult()).isNull("username"));
    }
}
