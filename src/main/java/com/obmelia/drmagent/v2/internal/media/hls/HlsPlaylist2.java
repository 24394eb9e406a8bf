package com.obmelia.drmagent.v2.internal.media.hls;

import com.obmelia.drmagent.v2.DRMContent;

import java.net.URL;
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

	private final URL url;
	public final int version;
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
