/*
 * Answers the player's questions about a Smooth Streaming content (quality levels, audio and
 * subtitle tracks, live flag, start timestamp, timescale) from whichever ClientManifest the
 * manifest field holds at call time. updateManifest swaps that field, and every accessor here is
 * synchronized on this object, so a swap never lands partway through a read such as the track
 * loops. Video levels come from CodecMapper, and each call builds new lists rather than returning
 * the manifest's own.
 */
package com.obmelia.drmagent.v2.internal.media.manifest;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.media.ManifestWrapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.manifest.ClientManifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.manifest.CodecMapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.manifest.ManifestUpdatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The media manifest of a Smooth Streaming content: its client manifest, as last refreshed. */
public class ClientManifestSource extends ManifestWrapper implements ManifestUpdatable {

	/**
	 * Reassigned by updateManifest, so it is read only inside methods synchronized on this object.
	 */
	private ClientManifest manifest;

	public ClientManifestSource(ClientManifest manifest) {
		super(manifest);
		this.manifest = manifest;
	}

	@Override
	public synchronized void updateManifest(ClientManifest manifest) {
		this.manifest = manifest;
	}

	@Override
	public synchronized List<DRMContent.VideoQualityLevel> getVideoQualityLevels() {
		// CodecMapper gives one level per video QualityLevel, or the single audio-only level when
		// there is no video; Arrays.asList wraps that array as a fixed-size list, so callers
		// cannot add or remove entries.
		return Arrays.asList(CodecMapper.toVideoQualityLevel(manifest));
	}

	@Override
	public synchronized List<DRMContent.AudioTrack> getAudioTracks() {
		List<DRMContent.AudioTrack> tracks = new ArrayList<DRMContent.AudioTrack>();
		for (ClientManifest.Stream stream : manifest.getAudioStreams()) {
			tracks.add(new DRMContent.AudioTrack(stream.getDisplayName(), stream.getLanguage()));
		}
		return tracks;
	}

	@Override
	public synchronized List<DRMContent.SubtitleTrack> getSubtitleTracks() {
		List<DRMContent.SubtitleTrack> tracks = new ArrayList<DRMContent.SubtitleTrack>();
		for (ClientManifest.Stream stream : manifest.getTextStreams()) {
			// The first QualityLevel's FourCC stands for the whole text stream; a stream with no
			// QualityLevel, or one without a FourCC attribute, yields a null code.
			String fourCC = stream.getFormats().isEmpty() ? null : stream.getFormats().get(0).getCodec();
			tracks.add(new DRMContent.SubtitleTrack(stream.getDisplayName(), stream.getLanguage(),
					DRMContent.SubtitleTrackType.SUBTITLE, fourCC));
		}
		return tracks;
	}

	@Override
	public synchronized boolean isLive() {
		return manifest.isLive();
	}

	/** The start of the first chunk of the video stream (or of the first audio stream). */
	@Override
	public synchronized long getStartTimestamp() {
		// Audio-only manifests use the first audio stream instead; with no audio either, stream is
		// null and the result is 0.
		ClientManifest.Stream stream = manifest.isAudioOnly()
				? (manifest.getAudioStreams().isEmpty() ? null : manifest.getAudioStreams().get(0))
				: manifest.getVideoStream();
		// The value is in the manifest's timescale units: a first chunk with t=20000000 at
		// timescale 10000000 returns 20000000, which is 2 seconds once divided by getTimeScale().
		return stream == null || stream.getChunks().isEmpty() ? 0L : stream.getChunks().get(0).getStartTime();
	}

	@Override
	public synchronized long getTimeScale() {
		return manifest.getTimescale();
	}
}
