/*
 * Builds an HLS content's track and quality-level lists by walking the master playlist's variants
 * on every call and keeping those of one MediaType. Video variants become quality levels, audio
 * and subtitle variants contribute the track objects they already carry, and closed-caption
 * variants appear in none of the lists. Liveness follows the playlist's end-list flag.
 */
package com.obmelia.drmagent.v2.internal.media.manifest;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.media.ManifestWrapper;
import com.obmelia.drmagent.v2.internal.media.hls.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.media.hls.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * The media descriptor of an HLS content: its master playlist and the tracks and quality levels
 * its entries give.
 */
public class HlsContentSource extends ManifestWrapper {

	public HlsContentSource(HlsPlaylist2 masterPlaylist) {
		super(masterPlaylist);
	}

	public HlsPlaylist2 getPlaylist() {
		// The cast holds only while the wrapped object is the playlist given to the constructor.
		return (HlsPlaylist2) getWrapped();
	}

	@Override
	public List<DRMContent.VideoQualityLevel> getVideoQualityLevels() {
		List<DRMContent.VideoQualityLevel> levels = new ArrayList<DRMContent.VideoQualityLevel>();
		for (HlsPlaylist2 variant : getPlaylist().getVariants()) {
			if (variant.getMediaType() == MediaType.VIDEO) {
				// Only the bandwidth is taken from a variant; width and height are passed as -1. A
				// playlist with no video variants gives an empty list, with no audio-only level
				// added.
				levels.add(new DRMContent.VideoQualityLevel(variant.getBandwidth(), -1, -1, DRMContent.VideoProfile.VIDEO));
			}
		}
		return levels;
	}

	@Override
	public List<DRMContent.AudioTrack> getAudioTracks() {
		List<DRMContent.AudioTrack> tracks = new ArrayList<DRMContent.AudioTrack>();
		for (HlsPlaylist2 variant : getPlaylist().getVariants()) {
			if (variant.getMediaType() == MediaType.AUDIO) {
				tracks.add(variant.getAudioTrack());
			}
		}
		return tracks;
	}

	@Override
	public List<DRMContent.SubtitleTrack> getSubtitleTracks() {
		List<DRMContent.SubtitleTrack> tracks = new ArrayList<DRMContent.SubtitleTrack>();
		for (HlsPlaylist2 variant : getPlaylist().getVariants()) {
			if (variant.getMediaType() == MediaType.SUBTITLES) {
				tracks.add(variant.getSubtitleTrack());
			}
		}
		return tracks;
	}

	@Override
	public boolean isLive() {
		// A playlist without the end-list flag set reports live: endList false gives true.
		return !getPlaylist().endList;
	}
}
