package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMContent;

/**
 * Compares subtitle tracks.
 */
public class SubtitleTrackHelper {

	/** Whether the two tracks are the same track (same name, language and type); false if either is null. */
	public static boolean isSame(DRMContent.SubtitleTrack oldTrack, DRMContent.SubtitleTrack newTrack) {
		if (oldTrack == null || newTrack == null) {
			return false;
		}
		return oldTrack == newTrack || (equal(oldTrack.mName, newTrack.mName)
				&& equal(oldTrack.mLanguage, newTrack.mLanguage) && oldTrack.mType == newTrack.mType);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
