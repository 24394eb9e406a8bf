/*
 * Part of the backend stand-in (see BackendServer): the account services. Sign-in (the API
 * service without an "action", which the API's other route takes: userName ending in "/<user>"
 * and password) checks the account's password and opens a
 * session (Sessions); sign-out (_token) closes it. Devices: register (token, _serialId) adds the
 * device to the account's list, refused once the list holds MAX_DEVICES others; clear (byUserId)
 * empties the list. Nickname (userID, and username to set it) answers {"username": nick or null}.
 */
package com.solvodor.duview.backend;

import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class AccountHandler extends Route {

    static final int MAX_DEVICES = 2;
    private static final long IDLE_TIMEOUT_MS = 60 * 60 * 1000L;
    private static final long DURATION_MS = 24 * 60 * 60 * 1000L;

    enum Service { SIGN_IN, SIGN_OUT, REGISTER_DEVICE, CLEAR_DEVICES, NICKNAME }

    private final DataSet data;
    private final Service service;
    /** Per user id: the registered device serial ids, and the nickname. */
    private final Map<String, Set<String>> devices;
    private final Map<String, String> nicknames;
    /** The route of the API service's requests that carry an action. */
    private Route actions;

    /** The handlers of one server share their per-account state through the first one. */
    AccountHandler(DataSet data, Service service, AccountHandler state) {
        this.data = data;
        this.service = service;
        devices = state == null ? new ConcurrentHashMap<>() : state.devices;
        nicknames = state == null ? new ConcurrentHashMap<>() : state.nicknames;
    }

    /** The API service also takes requests with an "action" (the recommendations): they go to that route. */
    AccountHandler withActions(Route actions) {
        this.actions = actions;
        return this;
    }

    @Override
    void serve(Request request) throws Exception {
        switch (service) {
            case SIGN_IN:
                signIn(request);
                break;
            case SIGN_OUT:
                Sessions.close(required(request, "_token"));
                request.reply(200, new JSONObject().put("signOutResponse", new JSONObject()));
                break;
            case REGISTER_DEVICE:
                registerDevice(request);
                break;
            case CLEAR_DEVICES:
                JSONObject owner = account(request, "userId", required(request, "byUserId"));
                if (owner != null) {
                    Set<String> removed = devices.remove(owner.getString("userId"));
                    request.reply(200, new JSONObject().put("cleared", removed == null ? 0 : removed.size()));
                }
                break;
            case NICKNAME:
                JSONObject user = account(request, "userId", required(request, "userID"));
                if (user != null) {
                    String userId = user.getString("userId");
                    if (request.has("username")) {
                        nicknames.put(userId, request.param("username"));
                    }
                    request.reply(200, new JSONObject().put("username", nicknames.containsKey(userId) ? nicknames.get(userId) : JSONObject.NULL));
                }
                break;
        }
    }

    private void signIn(Request request) throws Exception {
        if (request.has("action") && actions != null) {
            actions.serve(request);
            return;
        }
        String userName = required(request, "userName");
        String password = required(request, "password");
        String name = userName.substring(userName.lastIndexOf('/') + 1);
        for (JSONObject account : data.getAccounts()) {
            if (account.getString("userName").equals(name) && account.getString("password").equals(password)) {
                request.reply(200, new JSONObject().put("signInResponse", new JSONObject()
                        .put("userName", name).put("userId", account.getString("userId"))
                        .put("token", Sessions.open(name))
                        .put("idleTimeout", IDLE_TIMEOUT_MS).put("duration", DURATION_MS)));
                return;
            }
        }
        request.error(401, "AuthenticationException", "Invalid user name or password");
    }

    private void registerDevice(Request request) throws Exception {
        String serialId = required(request, "_serialId");
        String userName = Sessions.userOf(request);
        JSONObject owner = userName == null ? null : account(request, "userName", userName);
        if (owner == null) {
            return;
        }
        Set<String> list = devices.computeIfAbsent(owner.getString("userId"), id -> new LinkedHashSet<>());
        synchronized (list) {
            if (!list.contains(serialId) && list.size() >= MAX_DEVICES) {
                request.error(403, "DeviceLimitExceededException", "the account already has " + MAX_DEVICES + " devices");
                return;
            }
            list.add(serialId);
            request.reply(200, new JSONObject().put("registered", serialId).put("devices", list.size()));
        }
    }

    private static String required(Request request, String name) throws Request.BadRequest {
        String value = request.param(name);
        if (value == null || value.isEmpty()) {
            throw new Request.BadRequest(name + " is required");
        }
        return value;
    }

    /** The account whose field has the value, or null after a 404 reply. */
    private JSONObject account(Request request, String field, String value) throws Exception {
        for (JSONObject account : data.getAccounts()) {
            if (value.equals(account.getString(field))) {
                return account;
            }
        }
        request.error(404, "ObjectNotFoundException", "no account " + value);
        return null;
    }
}
