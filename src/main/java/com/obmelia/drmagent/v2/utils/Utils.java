package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

/**
 * Argument checks of the public API.
 */
public final class Utils {

	private Utils() {
	}

	/** Refuses a null argument with INVALID_PARAMETER, naming it. */
	public static void DEFENSE(String name, Object value) {
		if (value == null) {
			throw new DRMAgentException(name + " must not be null", DRMError.INVALID_PARAMETER);
		}
	}
}
