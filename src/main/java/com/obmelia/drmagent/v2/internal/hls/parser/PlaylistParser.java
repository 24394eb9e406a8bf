/*
 * Walks a playlist text line by line and reports what it finds to the callback in file order. It
 * tracks three things along the way: the media sequence, a pending byte range, and whether the
 * previous tag was a stream entry. Segments are numbered and resolved against the playlist URL.
 */
package com.obmelia.drmagent.v2.internal.hls.parser;

import com.obmelia.drmagent.v2.internal.hls.MediaSegment;
import com.obmelia.drmagent.v2.internal.media.hls.HlsPlaylist2;

import java.net.URISyntaxException;
import java.net.URL;

/**
 * Reads an HLS playlist line by line and hands its entries, segments and other tags to a
 * {@link PlaylistParserCallback}.
 */
public class PlaylistParser {

	private final URL url;
	private final String content;

	public PlaylistParser(URL url, String content) {
		this.url = url;
		this.content = content;
	}

	public void parse(PlaylistParserCallback callback) throws URISyntaxException {
		callback.onUrlOpened(url, 0);
		int sequence = 0;
		String byteRange = null;
		String streamTag = null;
		// Splits on LF or CRLF, and skips lines that are blank after trimming.
		for (String rawLine : content.split("\r?\n")) {
			String line = rawLine.trim();
			if (line.isEmpty()) {
				continue;
			}
			if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
				// Sets the number of the next segment; a malformed value throws
				// NumberFormatException.
				sequence = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
			} else if (line.startsWith("#EXT-X-BYTERANGE:")) {
				byteRange = line.substring(line.indexOf(':') + 1).trim();
			} else if (line.startsWith("#EXT-X-DISCONTINUITY")) {
				callback.incrementOffset();
			} else if (line.startsWith("#EXT-X-STREAM-INF") || line.startsWith("#EXT-X-MEDIA:")) {
				HlsPlaylist2 tag = new HlsPlaylist2(url, 0);
				tag.content = line;
				callback.onTagParsed(tag);
				// Only EXT-X-STREAM-INF is remembered, so the next non-tag line is taken as that
				// variant's URI instead of becoming a segment.
				streamTag = line.startsWith("#EXT-X-STREAM-INF") ? line : null;
			} else if (line.startsWith("#")) {
				callback.parseLine(line);
			} else if (streamTag != null) {
				streamTag = null;
			} else {
				// Numbers segments consecutively from the media sequence, so sequence 10 gives 10,
				// 11, 12; a byte range applies to this one segment only.
				callback.onSegment(new MediaSegment(sequence++, url.toURI().resolve(line), byteRange));
				byteRange = null;
			}
		}
	}
}
