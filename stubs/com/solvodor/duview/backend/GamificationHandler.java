/*
 * Part of the backend stand-in (see BackendServer): the gamification service under /gamification.
 * The action route (/gamification/action) records what a user did (userID plus one of date, streamedFor, completedAmediaOf, easterEggUsed,
 * closedAppAfter) and the profile route (/gamification/profile) reports the user's score, level and, with
 * detailed=byAction, the points earned by each action and the values it was sent with. Both answer in the profile form
 * {"Response":"OK","Score":n,"Level":{level,pts_from,pts_to,name,subname}[,"details":{...}]}.
 * Points: a daily visit 10 (once a date), a minute streamed 1, a completed media 20, an easter
 * egg 50 (once each egg), closing the app 5. The score is the sum of the user's points; the level
 * is the one of LEVELS whose range holds it.
 */
package com.solvodor.duview.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class GamificationHandler extends Route {

    /** Each action: the parameter that sends it, its name, the points a time and whether it counts once a value. */
    private static final Object[][] ACTIONS = {
            {"date", "Daily visit", 10, true},
            {"streamedFor", "Streamed minutes", 1, false},
            {"completedAmediaOf", "Completed a media", 20, false},
            {"easterEggUsed", "Easter egg found", 50, true},
            {"closedAppAfter", "Closed the app", 5, false},
    };

    /** Level number, first and last points, name and subname. */
    private static final Object[][] LEVELS = {
            {1, 0, 99, "Newcomer", "Just looking around"},
            {2, 100, 299, "Viewer", "Getting comfortable"},
            {3, 300, 699, "Fan", "Watching a lot"},
            {4, 700, Integer.MAX_VALUE, "Expert", "Seen it all"},
    };

    private final DataSet data;
    /** Per user id: what each action has earned so far, as {name, points, counts, values}. */
    private final Map<String, Map<String, JSONObject>> earned = new HashMap<>();

    GamificationHandler(DataSet data) {
        this.data = data;
    }

    @Override
    void serve(Request request) throws Exception {
        String userId = request.param("userID");
        if (userId == null || userId.isEmpty()) {
            throw new Request.BadRequest("userID is required");
        }
        if (!isAccount(userId)) {
            request.error(404, "ObjectNotFoundException", "no user " + userId);
            return;
        }
        boolean action = request.exchange.getRequestURI().getPath().startsWith("/gamification/action");
        synchronized (earned) {
            Map<String, JSONObject> user = earned.computeIfAbsent(userId, id -> new LinkedHashMap<>());
            if (action) {
                record(request, user);
            }
            request.reply(200, profile(user, !action && "byAction".equals(request.param("detailed"))));
        }
    }

    private boolean isAccount(String userId) {
        for (JSONObject account : data.getAccounts()) {
            if (userId.equals(account.optString("userId"))) {
                return true;
            }
        }
        return false;
    }

    private static void record(Request request, Map<String, JSONObject> user) throws Exception {
        for (Object[] kind : ACTIONS) {
            String value = request.param((String) kind[0]);
            if (value == null) {
                continue;
            }
            String name = (String) kind[1];
            int points = (Integer) kind[2];
            if (kind[0].equals("streamedFor")) {
                try {
                    points *= Math.max(0, Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    throw new Request.BadRequest("streamedFor must be a number of minutes: " + value);
                }
            }
            JSONObject entry = user.get(name);
            if (entry == null) {
                entry = new JSONObject().put("name", name).put("points", 0).put("counts", 0)
                        .put("current_awardable", kind[2]).put("values", new JSONArray());
                user.put(name, entry);
            }
            JSONArray values = entry.getJSONArray("values");
            if ((Boolean) kind[3] && contains(values, value)) {
                return;
            }
            values.put(value);
            entry.put("points", entry.getInt("points") + points);
            entry.put("counts", entry.getInt("counts") + 1);
            return;
        }
        throw new Request.BadRequest("no action: one of date, streamedFor, completedAmediaOf, easterEggUsed, closedAppAfter");
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) {
            if (value.equals(values.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject profile(Map<String, JSONObject> user, boolean detailed) throws JSONException {
        int score = 0;
        for (JSONObject entry : user.values()) {
            score += entry.getInt("points");
        }
        JSONObject level = new JSONObject();
        for (Object[] range : LEVELS) {
            if (score >= (Integer) range[1] && score <= (Integer) range[2]) {
                level.put("level", range[0]).put("pts_from", range[1]).put("pts_to", range[2])
                        .put("name", range[3]).put("subname", range[4]);
            }
        }
        JSONObject reply = new JSONObject().put("Response", "OK").put("Score", score).put("Level", level);
        if (detailed) {
            JSONObject details = new JSONObject();
            for (JSONObject entry : user.values()) {
                details.put(entry.getString("name"), new JSONArray().put(new JSONObject(entry.toString())));
            }
            reply.put("details", details);
        }
        return reply;
    }
}
