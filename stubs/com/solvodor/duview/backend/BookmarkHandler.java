/*
 * Part of the backend stand-in (see BackendServer): each account's bookmarks (resume points), a
 * user list per signed-in account (the request's token). refresh answers the account's list as one
 * entry; the list call (byUserListId) answers its items with pluserlistitem$aboutId; byAboutId
 * answers that media's items (id = the item's address, title = the position in seconds);
 * method=post with _aboutId and _title sets a media's bookmark; method=delete at an item's address
 * (or with _aboutId) removes it; deleteAll empties the list, answering {"Response":...}.
 */
package com.solvodor.duview.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class BookmarkHandler extends Route {

    private final DataSet data;
    /** Per account: about id ("urn:theplatform:pdk:media:ID") to position in seconds. */
    private final Map<String, Map<String, Integer>> lists = new ConcurrentHashMap<>();

    BookmarkHandler(DataSet data) {
        this.data = data;
    }

    @Override
    void serve(Request request) throws Exception {
        String user = Sessions.userOf(request);
        if (user == null) {
            return;
        }
        Map<String, Integer> list = lists.computeIfAbsent(user, u -> new LinkedHashMap<>());
        String path = request.exchange.getRequestURI().getPath();
        String listId = data.getBaseUrl() + "/bookmarks/list/" + user;
        synchronized (list) {
            if (path.endsWith("/refresh")) {
                JSONObject entry = new JSONObject().put("id", listId).put("context", request.param("byContext"))
                        .put("title", user);
                request.reply(200, new JSONObject().put("entries", new JSONArray().put(entry)));
                return;
            }
            if (path.endsWith("/deleteAll")) {
                list.clear();
                request.reply(200, new JSONObject().put("Response", "deleted"));
                return;
            }
            String method = request.param("method");
            String aboutId = request.param("_aboutId");
            if (path.contains("/bookmarks/item/") && aboutId == null) {
                aboutId = path.substring(path.indexOf("/bookmarks/item/") + "/bookmarks/item/".length());
            }
            if ("post".equals(method)) {
                if (aboutId == null || request.param("_title") == null) {
                    throw new Request.BadRequest("_aboutId and _title are required");
                }
                try {
                    list.put(aboutId, Integer.parseInt(request.param("_title")));
                } catch (NumberFormatException e) {
                    throw new Request.BadRequest("_title must be a position in seconds");
                }
                request.reply(200, new JSONObject().put("id", itemUrl(aboutId)));
                return;
            }
            if ("delete".equals(method)) {
                if (list.remove(aboutId) == null) {
                    request.error(404, "ObjectNotFoundException", "no bookmark " + aboutId);
                    return;
                }
                request.reply(200, new JSONObject().put("responseCode", 200));
                return;
            }
            String wanted = request.param("byAboutId");
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, Integer> item : list.entrySet()) {
                if (wanted == null || wanted.equals(item.getKey())) {
                    entries.put(new JSONObject().put("id", itemUrl(item.getKey()))
                            .put("pluserlistitem$aboutId", item.getKey()).put("aboutId", item.getKey())
                            .put("title", String.valueOf(item.getValue())).put("pluserlistitem$userListId", listId));
                }
            }
            request.reply(200, new JSONObject().put("entries", entries).put("entryCount", entries.length()));
        }
    }

    private String itemUrl(String aboutId) {
        return data.getBaseUrl() + "/bookmarks/item/" + aboutId;
    }
}
