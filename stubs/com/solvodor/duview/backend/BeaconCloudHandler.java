/*
 * Stand-in for the beacon cloud the beacon SDK talks to (its device, analytics and proximity lookup
 * routes), under /beacon-cloud of the backend stand-in. It checks the app's credentials (Basic
 * appId:appToken), lists the beacons the account owns, reads and updates device info, resolves a
 * secure beacon's advertised UUID:major:minor and an Eddystone EID, and keeps the analytics events
 * and telemetry each account sends.
 */
package com.solvodor.duview.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BeaconCloudHandler implements HttpHandler {

    private static final String ROOT = "/beacon-cloud";

    /** The accounts: app id, token, Google API key, owned beacons, device info and EIDs. */
    private static final String DATA = "{\"duview\": {\"token\": \"duview-beacons\", \"googleApiKey\": \"duview-proximity\","
            + " \"beacons\": ["
            + "  {\"uuid\": \"3b9c1a2e-5d4f-4e6a-9b7c-2d1e0f3a4b5c\", \"major\": 1, \"minor\": 1, \"mac\": \"C0:00:00:00:00:01\", \"name\": \"Lobby\", \"color\": \"mint\"},"
            + "  {\"uuid\": \"3b9c1a2e-5d4f-4e6a-9b7c-2d1e0f3a4b5c\", \"major\": 1, \"minor\": 2, \"mac\": \"C0:00:00:00:00:02\", \"name\": \"Lounge\", \"color\": \"blueberry\","
            + "   \"secureKey\": \"00000000-0000-0000-0000-000000000001:7:7\"}],"
            + " \"devices\": {\"a1b2c3d4e5f60708\": {\"identifier\": \"a1b2c3d4e5f60708\", \"color\": \"lemon\", \"category\": \"bag\"}},"
            + " \"eids\": {\"AQIDBAUGBwg=\": {\"beaconName\": \"Lounge\", \"description\": \"Lounge door\"}}}}";

    private final JsonObject accounts = new JsonParser().parse(DATA).getAsJsonObject();
    private final Map<String, List<JsonElement>> events = new HashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(ROOT.length());
        String method = exchange.getRequestMethod();
        try {
            if (path.startsWith("/proximity/beaconinfo:getforobserved") && method.equals("POST")) {
                lookupEids(exchange);
                return;
            }
            JsonObject account = authenticate(exchange);
            if (account == null) {
                send(exchange, 401, message("Authentication required"));
            } else if (path.equals("/beacons") && method.equals("GET")) {
                send(exchange, 200, account.get("beacons"));
            } else if (path.startsWith("/beacons/by-key/") && method.equals("GET")) {
                JsonElement beacon = byKey(account, java.net.URLDecoder.decode(path.substring(16), "UTF-8"));
                send(exchange, beacon != null ? 200 : 404, beacon != null ? beacon : message("No such beacon"));
            } else if (path.startsWith("/beacons/") && method.equals("GET")) {
                JsonElement device = account.getAsJsonObject("devices").get(path.substring(9));
                send(exchange, device != null ? 200 : 404, device != null ? device : message("No such device"));
            } else if (path.startsWith("/beacons/") && method.equals("PUT")) {
                JsonObject device = body(exchange).getAsJsonObject();
                JsonObject stored = account.getAsJsonObject("devices").getAsJsonObject(path.substring(9));
                if (stored == null) {
                    stored = new JsonObject();
                    account.getAsJsonObject("devices").add(path.substring(9), stored);
                }
                for (Map.Entry<String, JsonElement> field : device.entrySet()) {
                    stored.add(field.getKey(), field.getValue());
                }
                send(exchange, 200, stored);
            } else if ((path.equals("/analytics/events") || path.equals("/analytics/telemetry")) && method.equals("POST")) {
                JsonArray sent = body(exchange).getAsJsonArray();
                synchronized (events) {
                    List<JsonElement> kept = events.computeIfAbsent(exchange.getRequestHeaders().getFirst("Authorization") + path,
                            k -> new ArrayList<>());
                    for (JsonElement event : sent) {
                        kept.add(event);
                    }
                }
                send(exchange, 204, null);
            } else {
                send(exchange, 404, message("Unknown route"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, message("Bad request: " + e.getMessage()));
        }
    }

    private JsonObject authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonObject account = accounts.getAsJsonObject(credentials[0]);
        return account != null && credentials.length == 2 && account.get("token").getAsString().equals(credentials[1])
                ? account : null;
    }

    private JsonElement byKey(JsonObject account, String key) {
        for (JsonElement element : account.getAsJsonArray("beacons")) {
            JsonObject beacon = element.getAsJsonObject();
            String own = beacon.get("uuid").getAsString().toUpperCase() + ":" + beacon.get("major") + ":" + beacon.get("minor");
            if (key.equalsIgnoreCase(own) || (beacon.has("secureKey") && key.equalsIgnoreCase(beacon.get("secureKey").getAsString()))) {
                return beacon;
            }
        }
        return null;
    }

    /** Google-style lookup: ?key= must be an account's API key; answers the beacons of known EIDs. */
    private void lookupEids(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String key = query != null && query.startsWith("key=") ? query.substring(4) : "";
        JsonObject account = null;
        for (Map.Entry<String, JsonElement> entry : accounts.entrySet()) {
            if (entry.getValue().getAsJsonObject().get("googleApiKey").getAsString().equals(key)) {
                account = entry.getValue().getAsJsonObject();
            }
        }
        if (account == null) {
            send(exchange, 403, message("API key not valid"));
            return;
        }
        JsonArray found = new JsonArray();
        for (JsonElement observation : body(exchange).getAsJsonObject().getAsJsonArray("observations")) {
            String id = observation.getAsJsonObject().getAsJsonObject("advertisedId").get("id").getAsString();
            JsonElement beacon = account.getAsJsonObject("eids").get(id);
            if (beacon != null) {
                found.add(beacon);
            }
        }
        JsonObject response = new JsonObject();
        response.add("beacons", found);
        send(exchange, 200, response);
    }

    private static JsonElement body(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
