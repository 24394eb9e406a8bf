/*
 * Stand-in for Twitter Kit's SessionManager: the members the app calls.
 */
package com.twitter.sdk.android.core;

public interface SessionManager<T> {

    T getActiveSession();

    void clearActiveSession();
}
