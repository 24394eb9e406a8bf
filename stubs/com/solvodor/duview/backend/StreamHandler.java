/*
 * Part of the backend stand-in (see BackendServer): the stream selector and its concurrency
 * service. GET /streams/<id>.<ext>?format=SMIL answers the SMIL document of a media item or a
 * channel: the stream address and a new concurrency lock (meta updateLockInterval,
 * concurrencyServiceUrl, lockId, lockSequenceToken, lock), or, in a ref with an "exception" param,
 * the refusal: an unknown "auth" token (the abstract names the token), a channel outside the
 * account's packages (LicenseNotGranted), an item whose "countries" leave out the caller's country
 * (GeoLocationBlocked; every caller of the stand-in is on this machine, which stands in
 * LOCAL_COUNTRY), or more than MAX_STREAMS live locks of one account or
 * anonymous device (ConcurrencyLimitViolationAuth / ConcurrencyLimitViolation). A device's new SMIL
 * replaces its earlier lock. /streams/web/Concurrency/update checks a lock's id, sequence token and
 * encrypted lock and answers the next sequence token; .../unlock releases it. A lock with no
 * heartbeat for three intervals lapses.
 */
package com.solvodor.duview.backend;

import org.json.JSONObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class StreamHandler extends Route {

    static final int MAX_STREAMS = 2;
    static final int UPDATE_LOCK_INTERVAL = 60;
    static final String LOCAL_COUNTRY = "AE";

    private static class Lock {
        String owner;
        String clientId;
        String sequenceToken = UUID.randomUUID().toString();
        String encryptedLock = UUID.randomUUID().toString().replace("-", "");
        long lastBeat = System.currentTimeMillis();
    }

    private final DataSet data;
    private final Map<String, Lock> locks = new ConcurrentHashMap<>();

    StreamHandler(DataSet data) {
        this.data = data;
    }

    @Override
    void serve(Request request) throws Exception {
        String path = request.exchange.getRequestURI().getPath();
        synchronized (locks) {
            if (path.matches("/streams/[^/]+/[^/]+\\.(m3u8|ts|mp4)")) {
                MediaStreamHandler.serve(request, path, find(path.split("/")[2]));
            } else if (path.endsWith("/web/Concurrency/update") || path.endsWith("/web/Concurrency/unlock")) {
                concurrency(request, path.endsWith("/unlock"));
            } else {
                smil(request, path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", ""));
            }
        }
    }

    private void smil(Request request, String id) throws Exception {
        JSONObject item = find(id);
        if (item == null) {
            request.error(404, "ObjectNotFoundException", "no media " + id);
            return;
        }
        String clientId = request.param("clientId");
        if (clientId == null) {
            throw new Request.BadRequest("clientId is required");
        }
        String auth = request.param("auth");
        String user = Sessions.userOfToken(auth);
        if (auth != null && user == null) {
            refuse(request, item, "InvalidAuthToken", "Invalid token: the session has ended.");
            return;
        }
        if (item.has("package") && !subscribed(user, item.getString("package"))) {
            refuse(request, item, "LicenseNotGranted", "The account has no licence for this channel.");
            return;
        }
        if (item.has("countries") && !item.getJSONArray("countries").toString().contains("\"" + LOCAL_COUNTRY + "\"")) {
            refuse(request, item, "GeoLocationBlocked", "The item is not offered in " + LOCAL_COUNTRY + ".");
            return;
        }
        String owner = user != null ? user : "device:" + clientId;
        long lapse = System.currentTimeMillis() - 3000L * UPDATE_LOCK_INTERVAL;
        int held = 0;
        for (Iterator<Lock> it = locks.values().iterator(); it.hasNext(); ) {
            Lock lock = it.next();
            if (lock.lastBeat < lapse || (lock.owner.equals(owner) && lock.clientId.equals(clientId))) {
                it.remove();
            } else if (lock.owner.equals(owner)) {
                held++;
            }
        }
        if (held >= MAX_STREAMS) {
            refuse(request, item, user != null ? "ConcurrencyLimitViolationAuth" : "ConcurrencyLimitViolation",
                    "Too many streams are playing.");
            return;
        }
        Lock lock = new Lock();
        lock.owner = owner;
        lock.clientId = clientId;
        String lockId = UUID.randomUUID().toString();
        locks.put(lockId, lock);
        String ext = item.has("package") ? ".m3u8" : ".mp4";
        JSONObject media = item.getJSONArray("content").getJSONObject(0);
        xml(request, "<smil xmlns=\"http://www.w3.org/2005/SMIL21/Language\"><head>"
                + meta("updateLockInterval", String.valueOf(UPDATE_LOCK_INTERVAL))
                + meta("concurrencyServiceUrl", data.getBaseUrl() + "/streams")
                + meta("lockId", lockId) + meta("lockSequenceToken", lock.sequenceToken)
                + meta("lock", lock.encryptedLock) + "</head><body><seq><video src=\"" + data.getBaseUrl()
                + "/streams/" + id + "/manifest" + ext + "\" title=\"" + escape(item.getString("title"))
                + "\" dur=\"" + media.getInt("duration") + "s\" guid=\"" + id + "\" height=\"720\" width=\"1280\"/>"
                + "</seq></body></smil>");
    }

    private void concurrency(Request request, boolean unlock) throws Exception {
        String lockId = request.param("_id");
        Lock lock = lockId == null ? null : locks.get(lockId);
        if (lock == null || !lock.clientId.equals(request.param("_clientId"))
                || !lock.encryptedLock.equals(request.param("_encryptedLock"))) {
            request.error(404, "ConcurrencyLockNotFound", "no lock " + lockId);
            return;
        }
        if (unlock) {
            locks.remove(lockId);
            request.reply(200, new JSONObject().put("unlockResponse", new JSONObject()));
            return;
        }
        if (!lock.sequenceToken.equals(request.param("_sequenceToken"))) {
            request.error(409, "InvalidSequenceToken", "the lock's sequence token has moved on");
            return;
        }
        lock.sequenceToken = UUID.randomUUID().toString();
        lock.lastBeat = System.currentTimeMillis();
        request.reply(200, new JSONObject().put("updateResponse", new JSONObject().put("id", lockId)
                .put("sequenceToken", lock.sequenceToken).put("encryptedLock", lock.encryptedLock)));
    }

    private JSONObject find(String id) throws Exception {
        for (JSONObject item : data.getMedia()) {
            if (DataSet.plainId(item.getString("id")).equals(id)) {
                return item;
            }
        }
        for (JSONObject item : data.getChannels()) {
            if (DataSet.plainId(item.getString("id")).equals(id)) {
                return item;
            }
        }
        return null;
    }

    private boolean subscribed(String user, String pack) throws Exception {
        for (JSONObject account : data.getAccounts()) {
            if (account.getString("userName").equals(user)) {
                return account.getJSONArray("subscriptions").toString().contains("\"" + pack + "\"");
            }
        }
        return false;
    }

    private void refuse(Request request, JSONObject item, String exception, String text) throws Exception {
        xml(request, "<smil xmlns=\"http://www.w3.org/2005/SMIL21/Language\"><head/><body><seq><ref src=\"\" title=\""
                + escape(item.getString("title")) + "\" abstract=\"" + escape(text) + "\">"
                + "<param name=\"exception\" value=\"" + exception + "\"/>"
                + "<param name=\"responseCode\" value=\"403\"/></ref></seq></body></smil>");
    }

    private static String meta(String name, String content) {
        return "<meta name=\"" + name + "\" content=\"" + escape(content) + "\"/>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void xml(Request request, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        request.exchange.getResponseHeaders().set("Content-Type", "application/smil+xml; charset=utf-8");
        request.exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = request.exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
