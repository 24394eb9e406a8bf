/*
 * Part of the backend stand-in (see BackendServer): the analytics server the DRM agent's countly
 * reporter talks to (/countly/i). A device's session opens with begin_session (with its events)
 * and closes with end_session; a second begin while one is open, or an end without one, is refused.
 */
package com.solvodor.duview.backend;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

final class CountlyHandler extends Route {
    private final Set<String> openSessions = new HashSet<>();

    @Override
    synchronized void serve(Request request) throws Exception {
        String appKey = request.param("app_key");
        String device = request.param("device_id");
        if (appKey == null || appKey.isEmpty() || device == null) {
            throw new Request.BadRequest("app_key and device_id are required");
        }
        String key = appKey + "/" + device;
        boolean begin = "1".equals(request.param("begin_session"));
        boolean end = "1".equals(request.param("end_session"));
        if ((begin && !openSessions.add(key)) || (end && !openSessions.remove(key)) || begin == end) {
            request.error(400, "SessionState", begin ? "a session is already open" : "no session is open");
            return;
        }
        request.reply(200, new JSONObject().put("result", "Success"));
    }
}
