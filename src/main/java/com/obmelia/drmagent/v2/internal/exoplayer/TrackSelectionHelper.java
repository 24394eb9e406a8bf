/*
 * Chooses which video, audio and text tracks a MappingTrackSelector plays and applies the choice
 * as selection overrides. selectTracks must run first. It reads the current mapped track info,
 * keeps one video group filtered by the allowed quality levels and by device support, and lists
 * the usable audio and text tracks. overrideSelection then turns the stored video choice, or an
 * audio or text entry chosen by index, into an override for its renderer and re-enables that
 * renderer. Failures go to the event listener instead of being thrown.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.util.Pair;

import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.source.TrackGroupArray;
import com.obmelia.android.exoplayer.trackselection.FixedTrackSelection;
import com.obmelia.android.exoplayer.trackselection.MappingTrackSelector;
import com.obmelia.android.exoplayer.trackselection.TrackSelection;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;

import java.util.ArrayList;
import java.util.List;

public final class TrackSelectionHelper {

	/**
	 * Used for audio and text overrides, and for video when exactly one track was accepted.
	 */
	private static final TrackSelection.Factory fixedFactory = new FixedTrackSelection.Factory();

	private MappingTrackSelector trackSelector;

	private TrackSelection.Factory adaptiveFactory;

	private ExoPlayer.EventListener eventListener;

	/**
	 * Group index paired with the accepted track indices inside that group; null when no video
	 * track passed the filters.
	 */
	private Pair<Integer, List<Integer>> selectedVideoTracks;

	/**
	 * Each entry is a (group index, track index) pair for renderer 1, and its position in this
	 * list is the index that overrideSelection takes.
	 */
	private List<Pair<Integer, Integer>> audioTracks;

	private List<Pair<Integer, Integer>> textTracks;

	public TrackSelectionHelper(MappingTrackSelector trackSelector, TrackSelection.Factory adaptiveTrackSelectionFactory,
			ExoPlayer.EventListener eventListener) {
		this.trackSelector = trackSelector;
		this.adaptiveFactory = adaptiveTrackSelectionFactory;
		this.eventListener = eventListener;
	}

	/**
	 * A level matches an equal bitrate, and a level with bitrate 0 also matches a format whose
	 * bitrate is -1. For example, levels 500000 and 0 accept 500000 and -1 but reject 800000.
	 */
	private static boolean isBitrateAllowed(int bitrate, List<DRMContent.VideoQualityLevel> levels) {
		for (DRMContent.VideoQualityLevel level : levels) {
			if (level.mBitRate == bitrate || level.mBitRate == 0 && bitrate == -1) {
				return true;
			}
		}
		return false;
	}

	private static List<Pair<Integer, Integer>> buildTrackList(int rendererIndex,
			MappingTrackSelector.MappedTrackInfo mappedTracks) throws ExoPlaybackException {
		TrackGroupArray trackGroups = mappedTracks.getTrackGroups(rendererIndex);

		List<Pair<Integer, Integer>> trackList = new ArrayList<>();
		for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
			TrackGroup group = trackGroups.get(groupIndex);

			for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
				Format format = group.getFormat(trackIndex);
				// Support code 3 is logged as supported and code 2 as exceeding device
				// capabilities; both are kept, and any other code drops the track.
				switch (mappedTracks.getTrackFormatSupport(rendererIndex, groupIndex, trackIndex)) {
					case 3:
						DRMAgentLogger
								.d(
										"TrackSelectionHelper",
										(rendererIndex == 1 ? "Audio" : "Text")
												+ " track with id %s and language %s is supported, adding",
										format.id, format.language);
						trackList.add(new Pair<>(groupIndex, trackIndex));
						break;
					case 2:
						DRMAgentLogger
								.w(
										"TrackSelectionHelper",
										(rendererIndex == 1 ? "Audio" : "Text")
												+ " track with id %s and language %s exceeds device capabilities, adding anyway",
										format.id, format.language);
						trackList.add(new Pair<>(groupIndex, trackIndex));
						break;
					default:
						DRMAgentLogger
								.w(
										"TrackSelectionHelper",
										(rendererIndex == 1 ? "Audio" : "Text")
												+ " track with id %s, container mime type %s, sample mime type %s and language %s is not supported, dropping",
										format.id, format.containerMimeType, format.sampleMimeType, format.language);
						break;
				}
			}
		}
		// For renderer 1, an empty list means overrideSelection makes no override.
		return trackList;
	}

	public void selectTracks(List<DRMContent.VideoQualityLevel> allowedLevels) {
		// figure out the video, audio and text tracks that we want to render to the user
		MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
				trackSelector.getCurrentSelections().info;
		// build the list of videos to be chosen from
		TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(0);
		List<Integer> trackList = new ArrayList<>();
		// filter the video track list
		selectedVideoTracks = null;

		// A single group whose only allowed level is the single-quality marker (compared by
		// reference) takes track 0 of group 0 without checking bitrate or support.
		if (trackGroups.length == 1 && allowedLevels.size() == 1
				&& allowedLevels.get(0) == DRMContent.SINGLE_VIDEO_QUALITY_LEVEL) {
			trackList.add(0);
			selectedVideoTracks = new Pair<>(0, trackList);
		} else {
			// Groups are scanned in order and the first group with any accepted track wins, so
			// tracks from different groups are never mixed.
			trackGroupSearch: for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
				TrackGroup group = trackGroups.get(groupIndex);

				for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
					Format format = group.getFormat(trackIndex);
					if (isBitrateAllowed(format.bitrate, allowedLevels)) {
						switch (mappedTrackInfo.getTrackFormatSupport(0, groupIndex, trackIndex)) {
							case 3:
								DRMAgentLogger
										.d(
												"TrackSelectionHelper",
												"Video track with id %s, bitrate %d and resolution %dx%d is supported, adding",
												format.id, format.bitrate, format.width, format.height);
								trackList.add(trackIndex);
								break;
							case 2:
								DRMAgentLogger
										.w(
												"TrackSelectionHelper",
												"Video track with id %s, bitrate %d and resolution %dx%d exceeds device capabilities, adding anyway",
												format.id, format.bitrate, format.width, format.height);
								trackList.add(trackIndex);
								break;
							default:
								DRMAgentLogger
										.w(
												"TrackSelectionHelper",
												"Video track with id %s, bitrate %d and resolution %dx%d is not supported, dropping",
												format.id, format.bitrate, format.width, format.height);
								break;
						}
					}
				}
				// An empty list carries over to the next group unchanged, so the list only ever
				// holds tracks of the group that ends the search.
				if (!trackList.isEmpty()) {
					selectedVideoTracks = new Pair<>(groupIndex, trackList);
					break trackGroupSearch;
				}
			}
		}

		// select audio and text tracks
		try {
			// Renderer 1 is audio and renderer 2 is text, matching the log labels in
			// buildTrackList.
			audioTracks = buildTrackList(1, mappedTrackInfo);
			textTracks = buildTrackList(2, mappedTrackInfo);
		} catch (ExoPlaybackException e) {
			// If building fails, the listener is told, and any list not yet rebuilt keeps its
			// earlier value.
			eventListener.onPlayerError(e);
		}
	}

	private int[] selectedVideoTrackIndices() {
		// Unboxes the stored indices into the int array that SelectionOverride takes.
		int[] trackIndices = new int[selectedVideoTracks.second.size()];
		for (int index = 0; index < selectedVideoTracks.second.size(); index++) {
			trackIndices[index] = selectedVideoTracks.second.get(index);
		}
		return trackIndices;
	}

	public void overrideSelection(int rendererIndex, Integer index) {
		try {
			MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
					trackSelector.getCurrentSelections().info;
			TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
			MappingTrackSelector.SelectionOverride selectionOverride = null;

			switch (rendererIndex) {
				case 0:
					// For video the index argument is ignored; the choice stored by selectTracks
					// is used instead.
					if (selectedVideoTracks == null) {
						eventListener.onPlayerError(ExoPlaybackException
								.createForUnexpected(new RuntimeException("No supported tracks for video renderer")));
						return;
					} else {
						int[] selectedTracks = selectedVideoTrackIndices();
						// One track gets a fixed selection, while several get the adaptive factory
						// so playback can switch between them.
						selectionOverride = new MappingTrackSelector.SelectionOverride(
								selectedTracks.length == 1 ? fixedFactory : adaptiveFactory, selectedVideoTracks.first,
								selectedTracks);
					}
					break;
				case 1:
					// A missing or empty list, or an out-of-range index, leaves selectionOverride
					// null, so the current selection is left unchanged.
					if (audioTracks == null || audioTracks.isEmpty() || index < 0 || index >= audioTracks.size()) {
						break;
					}
					Pair<Integer, Integer> trackGroup = audioTracks.get(index);
					selectionOverride = new MappingTrackSelector.SelectionOverride(fixedFactory, trackGroup.first,
							trackGroup.second);
					break;
				default:
					// Text indices are not bounds-checked here; an out-of-range index throws and
					// is reported through the catch below.
					trackGroup = textTracks.get(index);
					selectionOverride = new MappingTrackSelector.SelectionOverride(fixedFactory, trackGroup.first,
							trackGroup.second);
			}

			if (selectionOverride != null) {
				// The renderer is re-enabled before the override is set so that a previously
				// disabled renderer plays the new track.
				trackSelector.setRendererDisabled(rendererIndex, false);
				trackSelector.setSelectionOverride(rendererIndex, trackGroups, selectionOverride);
			}
		} catch (Exception e) {
			// Only the message is kept; the original exception is not attached as the cause.
			eventListener.onPlayerError(ExoPlaybackException
					.createForUnexpected(new RuntimeException(e.getMessage())));
		}
	}
}
