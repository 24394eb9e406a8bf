package com.obmelia.drmagent.v2.internal.hls.parser;

import com.obmelia.drmagent.v2.internal.hls.MediaSegment;
import com.obmelia.drmagent.v2.internal.media.hls.HlsPlaylist2;

import java.net.URL;

/**
 * Receives what {@link PlaylistParser} reads of a playlist. Every method does nothing by default.
 */
public class PlaylistParserCallback {

	/** A playlist was opened (the counter numbers the playlists read). */
	public void onUrlOpened(URL url, int uriCounter) {
	}

	/** A master playlist entry (EXT-X-STREAM-INF or EXT-X-MEDIA) was read. */
	public void onTagParsed(HlsPlaylist2 tag) {
	}

	/** A discontinuity moved the segment numbering on by one. */
	public void incrementOffset() {
	}

	public void onSegment(MediaSegment segment) {
	}

	/** Any other tag line. */
	public void parseLine(String entry) {
	}
}
