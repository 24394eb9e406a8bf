/*
 * Part of the backend stand-in (see BackendServer): the sign-in sessions. The sign-in route opens
 * one for a checked account and hands its token to the app, which sends it as the "token"
 * parameter of the per-account services; userOf tells which account a token belongs to.
 */
package com.solvodor.duview.backend;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Sessions {

    private static final Map<String, String> users = new ConcurrentHashMap<>();

    private Sessions() {
    }

    /** A new session of the (already checked) account; returns its token. */
    public static String open(String userName) {
        String token = UUID.randomUUID().toString();
        users.put(token, userName);
        return token;
    }

    public static void close(String token) {
        users.remove(token);
    }

    /** The account of the request's token; an unknown token is an authentication error (401). */
    static String userOf(Request request) throws Exception {
        String token = request.param("token");
        String user = token == null ? null : users.get(token);
        if (user == null) {
            request.error(401, "AuthenticationException", "Invalid token");
            return null;
        }
        return user;
    }

    /** As userOf, for a service that sends the token under another parameter name. */
    static String userOf(Request request, String tokenParameter) throws Exception {
        String token = request.param(tokenParameter);
        String user = token == null ? null : users.get(token);
        if (user == null) {
            request.error(401, "AuthenticationException", "Invalid token");
        }
        return user;
    }

    /** The account of a token sent under another parameter name (the SMIL request's "auth"), or null. */
    static String userOfToken(String token) {
        return token == null ? null : users.get(token);
    }
}
