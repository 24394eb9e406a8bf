package com.obmelia.drmagent.v2.utils;

/**
 * Base64 decoding of the DRM headers in media descriptors.
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
