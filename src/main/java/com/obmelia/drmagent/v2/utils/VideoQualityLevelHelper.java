package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares video quality levels.
 */
public class VideoQualityLevelHelper {

	/** Whether the two levels have the same bit rate, size and profile; false if either is null. */
	public static boolean isSameVideoQualityLevel(DRMContent.VideoQualityLevel a, DRMContent.VideoQualityLevel b) {
		return a != null && b != null && a.equals(b);
	}

	/** The levels in their order, each once. */
	public static List<DRMContent.VideoQualityLevel> removeDuplicatesIfExist(List<DRMContent.VideoQualityLevel> levels) {
		List<DRMContent.VideoQualityLevel> result = new ArrayList<DRMContent.VideoQualityLevel>();
		for (DRMContent.VideoQualityLevel level : levels) {
			if (!result.contains(level)) {
				result.add(level);
			}
		}
		return result;
	}
}
