package com.obmelia.drmagent.v2.internal.media.hls;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.hls.parser.PlaylistParser;
import com.obmelia.drmagent.v2.internal.hls.parser.PlaylistParserCallback;
import com.obmelia.drmagent.v2.internal.manifest.PlaylistSegment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HLS playlist or one entry of a master playlist (an EXT-X-STREAM-INF variant or an
 * EXT-X-MEDIA rendition): its tag line, attributes and, for a master playlist, its entries.
 */
public class HlsPlaylist2 {

	private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

	/** One attribute of a tag; the value as written (quoted values keep their quotes). */
	public static final class PlaylistAttribute {
		public final String value;

		public PlaylistAttribute(String value) {
			this.value = value;
		}

		/** The value without quotes. */
		public String unquoted() {
			return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1 ? value.substring(1, value.length() - 1) : value;
		}
	}

	/**
	 * The state of the playlist URL rewriting of the HLS conversion data source: whether it is in
	 * use, and whether the converter was already busy when a playlist was taken.
	 */
	public static final class ConversionState {
		public boolean active;
		public boolean previouslyBusy;

		/** The address a playlist is fetched from while rewriting: the same address, marked in use. */
		public URL rewrite(URL url) {
			active = true;
			return url;
		}
	}

	private final URL url;
	public final int version;
	/** A static playlist is read once; a live one again on every refresh. */
	public boolean staticContent;
	/** Whether the text read is a media playlist (segments) rather than a master playlist. */
	public boolean mediaPlaylist;
	/** The playlist's text as last downloaded, or null. */
	public String playlistText;
	private final List<PlaylistSegment> segments = new ArrayList<PlaylistSegment>();
	private int targetDuration;
	private boolean endTag;
	public boolean endList;
	/** The tag line of the entry. */
	public String content;
	private long mediaSequence;
	private final List<HlsPlaylist2> variants = new ArrayList<HlsPlaylist2>();

	public HlsPlaylist2(URL url, int version) {
		this.url = url;
		this.version = version;
	}

	/** The attributes of a tag line ("#TAG:A=1,B=\"x\"") in their order. */
	public static Map<String, PlaylistAttribute> parseAttributes(String line) {
		Map<String, PlaylistAttribute> attributes = new LinkedHashMap<String, PlaylistAttribute>();
		Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
		while (matcher.find()) {
			attributes.put(matcher.group(1), new PlaylistAttribute(matcher.group(2)));
		}
		return attributes;
	}

	public URL getUrl() {
		return url;
	}

	public List<HlsPlaylist2> getVariants() {
		return variants;
	}

	public Map<String, PlaylistAttribute> getAttributes() {
		return content == null ? new LinkedHashMap<String, PlaylistAttribute>() : parseAttributes(content);
	}

	public MediaType getMediaType() {
		PlaylistAttribute type = getAttributes().get("TYPE");
		if (type == null) {
			return MediaType.VIDEO;
		}
		return "CLOSED-CAPTIONS".equals(type.value) ? MediaType.CLOSED_CAPTIONS : MediaType.valueOf(type.value);
	}

	public int getBandwidth() {
		PlaylistAttribute bandwidth = getAttributes().get("BANDWIDTH");
		return bandwidth == null ? 0 : Integer.parseInt(bandwidth.value);
	}

	public DRMContent.AudioTrack getAudioTrack() {
		Map<String, PlaylistAttribute> attributes = getAttributes();
		DRMContent.AudioTrack track = new DRMContent.AudioTrack(value(attributes, "NAME"), value(attributes, "LANGUAGE"));
		track.getMetaData().put("GROUP-ID", value(attributes, "GROUP-ID"));
		return track;
	}

	public DRMContent.SubtitleTrack getSubtitleTrack() {
		Map<String, PlaylistAttribute> attributes = getAttributes();
		return new DRMContent.SubtitleTrack(value(attributes, "NAME"), value(attributes, "LANGUAGE"),
				DRMContent.SubtitleTrackType.SUBTITLE, null);
	}

	/** The video variant of the quality level's bit rate, or null. */
	public HlsPlaylist2 getVariant(DRMContent.VideoQualityLevel level) {
		for (HlsPlaylist2 variant : variants) {
			if (variant.getMediaType() == MediaType.VIDEO && variant.getBandwidth() == level.mBitRate) {
				return variant;
			}
		}
		return null;
	}

	/** The entry of the given playlist address, or null. */
	public HlsPlaylist2 getVariant(String uri) {
		for (HlsPlaylist2 variant : variants) {
			if (variant.getUrl().toString().equals(uri)) {
				return variant;
			}
		}
		return null;
	}

	/** The EXT-X-MEDIA renditions (audio, subtitles, closed captions) of a master playlist. */
	public List<HlsPlaylist2> getMediaTracks() {
		List<HlsPlaylist2> tracks = new ArrayList<HlsPlaylist2>();
		for (HlsPlaylist2 variant : variants) {
			if (variant.getMediaType() != MediaType.VIDEO) {
				tracks.add(variant);
			}
		}
		return tracks;
	}

	/** The quality level of a stream entry: its bandwidth and RESOLUTION. */
	public DRMContent.VideoQualityLevel getVideoQualityLevel() {
		PlaylistAttribute resolution = getAttributes().get("RESOLUTION");
		String[] size = resolution == null ? new String[] {"-1", "-1"} : resolution.unquoted().split("x");
		return new DRMContent.VideoQualityLevel(getBandwidth(), Integer.parseInt(size[0]), Integer.parseInt(size[1]),
				DRMContent.VideoProfile.VIDEO);
	}

	public URI getUri() {
		return URI.create(url.toString());
	}

	public boolean isLoaded() {
		return playlistText != null;
	}

	public void clear() {
		playlistText = null;
		segments.clear();
	}

	/** Reads the playlist (again, unless it is static and already read) and its segments. */
	public void refresh() throws IOException, URISyntaxException {
		if (playlistText == null || !staticContent) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = url.openStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			playlistText = new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		segments.clear();
		double start = 0;
		double duration = 0;
		long rangeOffset = 0;
		long rangeLength = -1;
		PlaylistSegment.EncryptionKey key = null;
		mediaPlaylist = playlistText.contains("#EXTINF");
		endTag = playlistText.contains("#EXT-X-ENDLIST");
		for (String raw : playlistText.split("\r?\n")) {
			String line = raw.trim();
			if (line.startsWith("#EXT-X-TARGETDURATION:")) {
				targetDuration = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
			} else if (line.startsWith("#EXTINF:")) {
				duration = Double.parseDouble(line.substring(8).split(",")[0].trim());
			} else if (line.startsWith("#EXT-X-BYTERANGE:")) {
				String[] range = line.substring(line.indexOf(':') + 1).trim().split("@");
				rangeLength = Long.parseLong(range[0]);
				rangeOffset = range.length > 1 ? Long.parseLong(range[1]) : rangeOffset;
			} else if (line.startsWith("#EXT-X-KEY:")) {
				Map<String, PlaylistAttribute> attributes = parseAttributes(line);
				PlaylistAttribute uri = attributes.get("URI");
				PlaylistAttribute iv = attributes.get("IV");
				key = "NONE".equals(value(attributes, "METHOD")) || uri == null ? null
						: new PlaylistSegment.EncryptionKey(url.toURI().resolve(uri.unquoted()), iv == null ? null : iv.value);
			} else if (!line.isEmpty() && !line.startsWith("#") && mediaPlaylist) {
				segments.add(new PlaylistSegment(url.toURI().resolve(line), duration, start, key, rangeOffset, rangeLength));
				start += duration;
				rangeOffset = rangeLength >= 0 ? rangeOffset + rangeLength : 0;
				rangeLength = -1;
			}
		}
	}

	public List<PlaylistSegment> getSegments() {
		return segments;
	}

	public int getTargetDuration() {
		return targetDuration;
	}

	public boolean hasEndTag() {
		return endTag;
	}

	/** Hands the playlist's entries and segments to the callback. */
	public void parse(PlaylistParserCallback callback) throws URISyntaxException {
		new PlaylistParser(url, playlistText).parse(callback);
	}

	public long getMediaSequence() {
		return mediaSequence;
	}

	public void setMediaSequence(long mediaSequence) {
		this.mediaSequence = mediaSequence;
	}

	private static String value(Map<String, PlaylistAttribute> attributes, String name) {
		PlaylistAttribute attribute = attributes.get(name);
		return attribute == null ? null : attribute.unquoted();
	}
}
