/*
 * Part of the backend stand-in (see BackendServer): each account's watch list (wish list), keyed by
 * the account's userID as the app sends it. vodID adds an item, vodID with delete removes it,
 * clearAll empties the list, justIds lists it: {"entryIDs":[...],"entries":[media...],
 * "totalResults":n} in the order the items were added, narrowed by byCustomValue like the feeds.
 */
package com.solvodor.duview.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class WatchlistHandler extends Route {

    private final DataSet data;
    private final Map<String, Set<String>> lists = new ConcurrentHashMap<>();

    WatchlistHandler(DataSet data) {
        this.data = data;
    }

    @Override
    void serve(Request request) throws Exception {
        String user = request.param("userID");
        if (!isAccount(user)) {
            request.error(401, "AuthenticationException", "unknown userID " + user);
            return;
        }
        Set<String> list = lists.computeIfAbsent(user, u -> new LinkedHashSet<>());
        String vodId = request.param("vodID");
        synchronized (list) {
            if (request.has("clearAll")) {
                list.clear();
            } else if (request.has("justIds")) {
                JSONArray ids = new JSONArray();
                JSONArray entries = new JSONArray();
                for (String id : list) {
                    JSONObject item = media(id);
                    if (item != null && FeedHandler.matchesCustomValue(item, request.param("byCustomValue"))) {
                        ids.put(id);
                        entries.put(item);
                    }
                }
                request.reply(200, new JSONObject().put("entryIDs", ids).put("entries", entries)
                        .put("totalResults", ids.length()));
                return;
            } else if (vodId == null || vodId.isEmpty()) {
                throw new Request.BadRequest("vodID, clearAll or justIds is required");
            } else if (media(vodId) == null) {
                request.error(404, "ObjectNotFoundException", "no media " + vodId);
                return;
            } else if (request.has("delete")) {
                list.remove(vodId);
            } else {
                list.add(vodId);
            }
        }
        request.reply(200, new JSONObject().put("responseCode", 200).put("vodID", vodId == null ? "" : vodId));
    }

    private boolean isAccount(String userId) {
        for (JSONObject account : data.getAccounts()) {
            if (account.optString("userId").equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /** The media item of an id given whole or as the last part of a path. */
    private JSONObject media(String id) {
        String last = id.substring(id.lastIndexOf('/') + 1);
        for (JSONObject item : data.getMedia()) {
            if (DataSet.plainId(item.optString("id")).equals(last)) {
                return item;
            }
        }
        return null;
    }
}
