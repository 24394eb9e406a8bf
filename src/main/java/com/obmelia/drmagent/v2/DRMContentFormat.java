package com.obmelia.drmagent.v2;

/** Format of a content. */
public enum DRMContentFormat {
	HTTP_LIVE_STREAMING,
	SMOOTH_STREAMING,
	MPEG_DASH,
	PIFF,
	MP4;

	/** The format's number in the native layer. */
	public int getInternalOrdinal() {
		return ordinal();
	}
}
