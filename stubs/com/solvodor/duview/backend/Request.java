/*
 * Part of the backend stand-in (see BackendServer): one exchange with its query parameters
 * decoded, and the JSON replies the handlers send.
 */
package com.solvodor.duview.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class Request {

    final HttpExchange exchange;
    private final Map<String, String> params = new LinkedHashMap<>();

    Request(HttpExchange exchange) throws UnsupportedEncodingException {
        this.exchange = exchange;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(key, value);
            }
        }
    }

    /** The parameter's value, or null when the request has none. */
    String param(String key) {
        return params.get(key);
    }

    boolean has(String key) {
        return params.containsKey(key);
    }

    void reply(int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An error reply in the backend's form: responseCode, isException, title, description. */
    void error(int status, String title, String description) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("responseCode", status);
            body.put("isException", true);
            body.put("title", title);
            body.put("description", description);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        reply(status, body);
    }

    /** Thrown by handlers for a bad request; the server answers it with a 400 error reply. */
    static class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }
}
