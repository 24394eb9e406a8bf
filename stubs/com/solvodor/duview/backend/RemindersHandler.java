/*
 * Part of the backend stand-in (see BackendServer): the programme reminders of each signed-in
 * account, on the one path the app calls with its parameters: tpProgramId (with tpChannelId,
 * tpProgramTitle and startTime) adds a reminder, eraseTpProgramIds removes one ("AllPrograms":
 * all of them), neither lists them. The sign-in token comes as tpUserToken, and tpUserID must be
 * the user id of its account.
 */
package com.solvodor.duview.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class RemindersHandler extends Route {

    private final DataSet data;
    /** Per account name: the reminders by programme id, in the order they were set. */
    private final Map<String, Map<String, JSONObject>> reminders = new ConcurrentHashMap<>();

    RemindersHandler(DataSet data) {
        this.data = data;
    }

    @Override
    void serve(Request request) throws Exception {
        String user = Sessions.userOf(request, "tpUserToken");
        if (user == null) {
            return;
        }
        if (!userId(user).equals(request.param("tpUserID"))) {
            request.error(403, "AuthorizationException", "tpUserID is not the signed-in user");
            return;
        }
        Map<String, JSONObject> list = reminders.computeIfAbsent(user, name -> new LinkedHashMap<>());
        synchronized (list) {
            if (request.has("tpProgramId")) {
                JSONObject reminder = new JSONObject();
                for (String key : new String[]{"tpProgramId", "tpChannelId", "tpProgramTitle", "startTime"}) {
                    String value = request.param(key);
                    if (value == null || value.isEmpty()) {
                        throw new Request.BadRequest("missing " + key);
                    }
                    reminder.put(key, value);
                }
                list.put(request.param("tpProgramId"), reminder);
                request.reply(200, new JSONObject().put("Response", "OK"));
            } else if (request.has("eraseTpProgramIds")) {
                String ids = request.param("eraseTpProgramIds");
                if (ids.equals("AllPrograms")) {
                    list.clear();
                } else if (list.remove(ids) == null) {
                    request.reply(200, new JSONObject().put("error", "no reminder for " + ids));
                    return;
                }
                request.reply(200, new JSONObject().put("Response", "OK"));
            } else {
                request.reply(200, new JSONObject().put("error", "OK").put("reminders", new JSONArray(list.values())));
            }
        }
    }

    private String userId(String userName) throws Exception {
        for (JSONObject account : data.getAccounts()) {
            if (account.getString("userName").equals(userName)) {
                return account.getString("userId");
            }
        }
        return "";
    }
}
