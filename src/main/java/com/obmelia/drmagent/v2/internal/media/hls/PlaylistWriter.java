package com.obmelia.drmagent.v2.internal.media.hls;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Writes an HLS master playlist: the header, then the entries' tag lines, each stream entry
 * followed by its playlist's address.
 */
public class PlaylistWriter {

	private StringBuilder text;
	private URL url;

	public void open(URL url, int capacity) {
		this.url = url;
		this.text = new StringBuilder(capacity).append("#EXTM3U\n");
	}

	public void setVersion(int version) {
		text.append("#EXT-X-VERSION:").append(version).append('\n');
	}

	/** A rendition (EXT-X-MEDIA) entry. */
	public void addPlaylist(HlsPlaylist2 playlist) {
		text.append(playlist.content).append('\n');
	}

	/** The stream (EXT-X-STREAM-INF) entry and its playlist's address. */
	public void writePlaylist(HlsPlaylist2 playlist) {
		text.append(playlist.content).append('\n').append(playlist.getUrl() != null ? playlist.getUrl() : url).append('\n');
	}

	public byte[] toByteArray() {
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}
}
