package com.obmelia.drmagent.v2.internal.media.hls;

/** What an HLS playlist entry carries. */
public enum MediaType {
	VIDEO,
	AUDIO,
	SUBTITLES,
	CLOSED_CAPTIONS
}
