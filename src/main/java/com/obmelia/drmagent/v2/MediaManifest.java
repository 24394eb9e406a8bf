package com.obmelia.drmagent.v2;

import java.util.List;

/** The media descriptor of a content: its tracks and quality levels, and whether it is live. */
public interface MediaManifest {

	List<DRMContent.VideoQualityLevel> getVideoQualityLevels();

	List<DRMContent.AudioTrack> getAudioTracks();

	List<DRMContent.SubtitleTrack> getSubtitleTracks();

	boolean isLive();

	/** The presentation start of the stream, in {@link #getTimeScale()} units. */
	long getStartTimestamp();

	/** Units per second of the manifest's times. */
	long getTimeScale();

	/** Hears of a live descriptor's updates. */
	interface MediaManifestUpdateListener {
		void onMediaManifestUpdate(DRMContent content, MediaManifest manifest);
	}
}
