package com.solvodor.duview.utils;

import e.x;

/**
 * Both methods are empty, so calling them has no effect.
 */
public final class CallbackHelper {

	public static void reset() {
		// intentionally empty
	}

	public static void registerCallback(final x.a_2 callback) {
		// intentionally empty
	}
}
