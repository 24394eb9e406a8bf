/*
 * Part of the backend stand-in (see BackendServer): the content filter service, which keeps each
 * user's viewing preferences. action=add with filters ("name,scheme,label" joined by ';') adds the
 * categories of a watched item to the user's filters, counting repeats; without an action the
 * user's filters are read. Both answer {"Response":"OK","userid":id,"filters":[{name,scheme,label,
 * count}]}.
 */
package com.solvodor.duview.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class FilterHandler extends Route {

    private final DataSet data;
    /** Per user id: the filters by "scheme:name". */
    private final Map<String, Map<String, JSONObject>> filters = new HashMap<>();

    FilterHandler(DataSet data) {
        this.data = data;
    }

    @Override
    void serve(Request request) throws Exception {
        String userId = request.param("userid");
        if (userId == null || userId.isEmpty()) {
            throw new Request.BadRequest("userid is required");
        }
        boolean known = false;
        for (JSONObject account : data.getAccounts()) {
            known |= userId.equals(account.optString("userId"));
        }
        if (!known) {
            request.error(404, "ObjectNotFoundException", "no user " + userId);
            return;
        }
        String action = request.param("action");
        if (action != null && !action.equals("add")) {
            throw new Request.BadRequest("unknown action " + action);
        }
        synchronized (filters) {
            Map<String, JSONObject> kept = filters.computeIfAbsent(userId, id -> new LinkedHashMap<>());
            if (action != null) {
                String sent = request.param("filters");
                if (sent == null || sent.isEmpty()) {
                    throw new Request.BadRequest("filters are required");
                }
                for (String filter : sent.split(";")) {
                    String[] parts = filter.split(",", 3);
                    if (parts.length != 3) {
                        throw new Request.BadRequest("a filter is name,scheme,label: " + filter);
                    }
                    JSONObject entry = kept.computeIfAbsent(parts[1] + ":" + parts[0], key -> new JSONObject());
                    entry.put("name", parts[0]).put("scheme", parts[1]).put("label", parts[2])
                            .put("count", entry.optInt("count") + 1);
                }
            }
            JSONArray list = new JSONArray();
            for (JSONObject entry : kept.values()) {
                list.put(entry);
            }
            request.reply(200, new JSONObject().put("Response", "OK").put("userid", userId).put("filters", list));
        }
    }
}
