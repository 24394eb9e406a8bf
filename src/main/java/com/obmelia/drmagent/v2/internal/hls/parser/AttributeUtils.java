package com.obmelia.drmagent.v2.internal.hls.parser;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.media.hls.HlsPlaylist2;

import java.util.Map;

/**
 * Reads and checks the attributes of a playlist tag.
 */
public final class AttributeUtils {

	private AttributeUtils() {
	}

	/** The attribute's value without quotes, or null. */
	public static String getValue(Map<String, HlsPlaylist2.PlaylistAttribute> attributes, String name) {
		return getValue(attributes, name, null);
	}

	public static String getValue(Map<String, HlsPlaylist2.PlaylistAttribute> attributes, String name, String defaultValue) {
		HlsPlaylist2.PlaylistAttribute attribute = attributes.get(name);
		return attribute == null ? defaultValue : attribute.unquoted();
	}

	/** Refuses a tag without the attribute. */
	public static void requireAttribute(Map<String, HlsPlaylist2.PlaylistAttribute> attributes, String name) {
		if (!attributes.containsKey(name)) {
			throw new DRMAgentException("Missing attribute " + name, DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
		}
	}

	/** Refuses a tag whose attribute (or the default, when absent) is not the expected value. */
	public static void checkAttributeValue(String name, String expected, Map<String, HlsPlaylist2.PlaylistAttribute> attributes, String defaultValue) {
		String value = getValue(attributes, name, defaultValue);
		if (!expected.equals(value)) {
			throw new DRMAgentException("Attribute " + name + " is " + value + ", expected " + expected, DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
		}
	}
}
