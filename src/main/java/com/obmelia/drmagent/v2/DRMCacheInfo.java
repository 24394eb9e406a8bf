/*
 * Immutable snapshot of what a Download and Play session cached: one video quality level plus the
 * audio and subtitle track lists. The lists are stored as passed, not copied, so later changes by
 * whoever built them show through the getters.
 */
package com.obmelia.drmagent.v2;

import java.util.List;

/** What a Download and Play session has cached of a content. */
public class DRMCacheInfo {

	private final DRMContent.VideoQualityLevel mCachedVideoQualityLevel;
	private final List<DRMContent.AudioTrack> mCachedAudioTracks;
	private final List<DRMContent.SubtitleTrack> mCachedSubtitleTracks;

	public DRMCacheInfo(DRMContent.VideoQualityLevel videoQualityLevel, List<DRMContent.AudioTrack> audioTracks,
			List<DRMContent.SubtitleTrack> subtitleTracks) {
		mCachedVideoQualityLevel = videoQualityLevel;
		mCachedAudioTracks = audioTracks;
		mCachedSubtitleTracks = subtitleTracks;
	}

	public DRMContent.VideoQualityLevel getCachedVideoQualityLevel() {
		return mCachedVideoQualityLevel;
	}

	public List<DRMContent.AudioTrack> getCachedAudioTracks() {
		return mCachedAudioTracks;
	}

	public List<DRMContent.SubtitleTrack> getCachedSubtitleTracks() {
		return mCachedSubtitleTracks;
	}
}
