/*
 * Part of the backend stand-in (see BackendServer): each account's list of chosen channels, which
 * the app shows as its favourites and changes through the record service. method=get answers
 * {"channelList":[{"channelId":...}]} in the order the channels were added; method=post adds and
 * method=delete removes the channels of channelList ("a|b"), answering {"responseCode":200}.
 */
package com.solvodor.duview.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ChannelListHandler extends Route {

    private final DataSet data;
    private final Map<String, Set<String>> lists = new ConcurrentHashMap<>();

    ChannelListHandler(DataSet data) {
        this.data = data;
    }

    @Override
    void serve(Request request) throws Exception {
        String user = Sessions.userOf(request);
        if (user == null) {
            return;
        }
        Set<String> list = lists.computeIfAbsent(user, u -> new LinkedHashSet<>());
        String method = request.param("method");
        if ("get".equals(method)) {
            JSONArray channels = new JSONArray();
            synchronized (list) {
                for (String id : list) {
                    channels.put(new JSONObject().put("channelId", id));
                }
            }
            request.reply(200, new JSONObject().put("channelList", channels));
            return;
        }
        if (!"post".equals(method) && !"delete".equals(method)) {
            throw new Request.BadRequest("method must be get, post or delete: " + method);
        }
        String ids = request.param("channelList");
        if (ids == null || ids.isEmpty()) {
            throw new Request.BadRequest("channelList is required");
        }
        for (String id : ids.split("\\|")) {
            if (!isChannel(id)) {
                request.error(404, "ObjectNotFoundException", "no channel " + id);
                return;
            }
        }
        synchronized (list) {
            for (String id : ids.split("\\|")) {
                if (method.equals("post")) {
                    list.add(id);
                } else {
                    list.remove(id);
                }
            }
        }
        request.reply(200, new JSONObject().put("responseCode", 200));
    }

    private boolean isChannel(String id) {
        for (JSONObject channel : data.getChannels()) {
            if (DataSet.plainId(channel.optString("id")).equals(DataSet.plainId(id))) {
                return true;
            }
        }
        return false;
    }
}
