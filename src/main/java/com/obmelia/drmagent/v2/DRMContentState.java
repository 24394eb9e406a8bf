package com.obmelia.drmagent.v2;

/** Life cycle of a {@link DRMContent}. */
public enum DRMContentState {
	INITIALIZED,
	OPEN,
	OPEN_AND_DOWNLOADING,
	DOWNLOADING,
	CLOSING,
	CLOSED,
	RELEASING,
	RELEASED
}
