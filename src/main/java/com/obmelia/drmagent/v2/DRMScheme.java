package com.obmelia.drmagent.v2;

/** DRM scheme of a content; the ordinal is handed to the native layer. */
public enum DRMScheme {
	PLAYREADY,
	CLEARTEXT
}
