/*
 * Stand-in for Twitter Kit's TwitterCore: it holds the session manager. Sign-in is not rebuilt,
 * so nothing ever makes a session and the active session stays null.
 */
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static final TwitterCore instance = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>() {
        private TwitterSession activeSession;

        @Override
        public TwitterSession getActiveSession() {
            return activeSession;
        }

        @Override
        public void clearActiveSession() {
            activeSession = null;
        }
    };

    public static TwitterCore getInstance() {
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
