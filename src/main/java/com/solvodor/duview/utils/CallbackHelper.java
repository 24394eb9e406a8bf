/*
 * Holds two static hooks whose bodies are empty, so calling either changes nothing.
 */
package com.solvodor.duview.utils;

import okhttp3.OkHttpClient;

public final class CallbackHelper {

	public static void reset() {
		// intentionally empty
	}

	public static void registerCallback(final OkHttpClient.Builder callback) {
		// intentionally empty
	}
}
