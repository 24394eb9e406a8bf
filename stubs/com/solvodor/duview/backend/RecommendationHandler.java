/*
 * Part of the backend stand-in (see BackendServer): the recommendation service of each account,
 * under /api/recommendations, chosen by the "action" parameter: getProfile, getRecommendations,
 * configure (filters "name,type,label,count;...", the settings movies/episodes/arabic as
 * "name,setting,true|false,0"), reset, lock and unlock. The account is the one of the request's
 * sign-in token (Sessions). The profile weighs each genre of the data set (0 to 100, 0 at first, as
 * the app shows a reset profile);
 * the recommendations are the VOD items ranked by the summed weights of their genres, leaving out
 * movies or episodes when the profile turns them off. A locked profile refuses configure and reset.
 */
package com.solvodor.duview.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class RecommendationHandler extends Route {

    private static final int DEFAULT_WEIGHT = 0;

    private final DataSet data;
    private final Map<String, Profile> profiles = new ConcurrentHashMap<>();

    RecommendationHandler(DataSet data) {
        this.data = data;
    }

    /** One account's stored profile. */
    private class Profile {
        final Map<String, Integer> weights = new LinkedHashMap<>();
        final Map<String, Boolean> settings = new LinkedHashMap<>();
        boolean locked;

        Profile() {
            reset();
        }

        void reset() {
            for (JSONObject item : data.getMedia()) {
                for (String genre : genres(item)) {
                    weights.put(genre, DEFAULT_WEIGHT);
                }
            }
            settings.put("movies", true);
            settings.put("episodes", true);
            settings.put("arabic", true);
        }
    }

    @Override
    void serve(Request request) throws Exception {
        String user = Sessions.userOf(request);
        if (user == null) {
            return;
        }
        Profile profile = profiles.computeIfAbsent(user, u -> new Profile());
        String action = String.valueOf(request.param("action"));
        synchronized (profile) {
            switch (action) {
                case "getProfile":
                    request.reply(200, profileJson(profile));
                    return;
                case "getRecommendations":
                    request.reply(200, profileJson(profile).put("entries", recommend(profile, request)));
                    return;
                case "lock":
                case "unlock":
                    profile.locked = action.equals("lock");
                    request.reply(200, new JSONObject().put("Response", "OK").put("actionTAken", profile.locked ? "Locked" : "Unlocked"));
                    return;
                case "configure":
                case "reset":
                    if (profile.locked) {
                        request.error(409, "ProfileLockedException", "the profile is locked");
                        return;
                    }
                    if (action.equals("reset")) {
                        profile.reset();
                    } else {
                        configure(profile, request.param("filters"));
                    }
                    request.reply(200, profileJson(profile).put("Response", "OK"));
                    return;
                default:
                    throw new Request.BadRequest("unknown action: " + action);
            }
        }
    }

    private static void configure(Profile profile, String filters) throws Request.BadRequest {
        if (filters == null || filters.isEmpty()) {
            throw new Request.BadRequest("no filters");
        }
        for (String filter : filters.split(";")) {
            String[] parts = filter.split(",");
            if (parts.length != 4) {
                throw new Request.BadRequest("a filter is name,type,label,count: " + filter);
            }
            if (parts[1].equals("setting")) {
                profile.settings.put(parts[0], Boolean.parseBoolean(parts[2]));
            } else if (profile.weights.containsKey(parts[0])) {
                try {
                    profile.weights.put(parts[0], Math.max(0, Math.min(100, Integer.parseInt(parts[3].trim()))));
                } catch (NumberFormatException e) {
                    throw new Request.BadRequest("count is a number: " + filter);
                }
            }
        }
    }

    private JSONArray recommend(Profile profile, Request request) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : data.getMedia()) {
            boolean episode = item.has("alu-du$seriesName");
            boolean movie = genres(item).contains("Movies");
            if ((episode && !profile.settings.get("episodes")) || (movie && !profile.settings.get("movies"))
                    || !FeedHandler.matchesCustomValue(item, request.param("byCustomValue"))) {
                continue;
            }
            items.add(item);
        }
        items.sort(Comparator.comparingInt((JSONObject item) -> -score(profile, item)));
        int first = 1;
        int last = Integer.MAX_VALUE;
        String range = request.param("range");
        if (range != null) {
            String[] ends = range.split("-");
            try {
                first = Math.max(1, Integer.parseInt(ends[0].trim()));
                last = ends.length > 1 ? Integer.parseInt(ends[1].trim()) : last;
            } catch (NumberFormatException e) {
                throw new Request.BadRequest("range must be first-last: " + range);
            }
        }
        JSONArray entries = new JSONArray();
        for (int i = first; i <= last && i <= items.size(); i++) {
            entries.put(items.get(i - 1));
        }
        return entries;
    }

    private static int score(Profile profile, JSONObject item) {
        int score = 0;
        for (String genre : genres(item)) {
            score += profile.weights.getOrDefault(genre, 0);
        }
        return score;
    }

    /** The item's top-level genres (the feed paths such as "free view/..." are no taste). */
    private static List<String> genres(JSONObject item) {
        List<String> genres = new ArrayList<>();
        JSONArray categories = item.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category.optString("scheme").equals("genre") && !category.optString("name").contains("/")) {
                genres.add(category.optString("name"));
            }
        }
        return genres;
    }

    private static JSONObject profileJson(Profile profile) throws Exception {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, Integer> weight : profile.weights.entrySet()) {
            entries.put(new JSONObject().put("Name", weight.getKey()).put("Type", "genre").put("label", weight.getKey())
                    .put("count", weight.getValue()).put("countDisplay", weight.getValue()));
        }
        JSONObject settings = new JSONObject();
        for (Map.Entry<String, Boolean> setting : profile.settings.entrySet()) {
            settings.put(setting.getKey(), setting.getValue());
        }
        return new JSONObject().put("Entries", entries).put("Settings", settings).put("Count", entries.length())
                .put("profileLock", profile.locked ? "Locked" : "Unlocked");
    }
}
