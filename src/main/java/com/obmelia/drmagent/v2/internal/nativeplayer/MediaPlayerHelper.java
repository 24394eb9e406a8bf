package com.obmelia.drmagent.v2.internal.nativeplayer;

import android.content.Context;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.PlayerType;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoplayerMediaPlayer;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoplayerMediaPlayerHelper;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.utils.AudioTrackHelper;
import com.obmelia.drmagent.v2.utils.SubtitleTrackHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Media player helper functions for handling the multiple player types supported by DRMAgent.
 */
public final class MediaPlayerHelper
{
	public static String tag = "MediaPlayerHelper";

	/**
	 * subtitleTypeFor matches these keywords exactly and case-sensitively.
	 */
	public static final Map<DRMContent.SubtitleTrackType, List<String>> subtitleKeywords = new HashMap<DRMContent.SubtitleTrackType, List<String>>();
	public static final Map<PlayerType, List<String>> playerTypeKeywords = new HashMap<PlayerType, List<String>>();

	static
	{
		// No keyword appears under two types, so the unordered HashMap iteration in
		// subtitleTypeFor cannot change the result.
		subtitleKeywords.put(DRMContent.SubtitleTrackType.SUBTITLE, Arrays.asList("SUBTITLES", "SUBT"));
		subtitleKeywords.put(DRMContent.SubtitleTrackType.CLOSED_CAPTIONS, Arrays.asList("CLOSED-CAPTIONS", "CAPT"));

		// isAllowedTrackName upper-cases the name before matching, so entries here must be upper
		// case.
		playerTypeKeywords.put(PlayerType.EXOPLAYER, Arrays.asList("DTSE"));
		// An empty list allows every track name for that player type.
		playerTypeKeywords.put(PlayerType.NEXPLAYER, Collections.<String>emptyList());
	}

	/**
	 * Creates a media player based on the content.
	 *
	 * @param context the context to start with.
	 * @param media   the media.
	 */
	public static ExoplayerMediaPlayer createMediaPlayer(Context context, DRMContentImpl media) throws DRMAgentException
	{
		try
		{
			// A DRMAgentException is logged and rethrown unchanged. Any other exception is wrapped
			// with MEDIA_PLAYER_PREPARATION_ERROR.
			return ExoplayerMediaPlayerHelper.createPlayer(context, media);
		}
		catch (DRMAgentException dae)
		{
			DRMAgentLogger.e(tag, "Error while initializing media player: " + dae.getMessage(), dae);
			throw dae;
		}
		catch (Exception ex)
		{
			DRMAgentLogger.e(tag, "Error while initializing media player: " + ex.getMessage(), ex);
			throw new DRMAgentException("Error while initializing media player: " + ex.getMessage(), DRMError.MEDIA_PLAYER_PREPARATION_ERROR, ex);
		}
	}

	/**
	 * Get the index of an audio track within a list of audio tracks.
	 *
	 * @param audioTrackList    the list of audio tracks
	 * @param audioTrackToFind  the audio track to find
	 * @return  the index of the requested audio track, or the list size if it is not found
	 */
	public static int indexOfAudioTrack(List<DRMContent.AudioTrack> audioTrackList, DRMContent.AudioTrack audioTrackToFind)
	{
		// Tracks are matched with AudioTrackHelper.isSame, not equals. With no match the result is
		// the list size, for example 3 for a three-track list, so callers must check index < size
		// before get.
		int index = 0;
		for (DRMContent.AudioTrack audioTrack : audioTrackList)
		{
			if (AudioTrackHelper.isSame(audioTrack, audioTrackToFind))
			{
				break;
			}
			index++;
		}
		return index;
	}

	/**
	 * Get the index of a subtitle track within a list of subtitle tracks.
	 *
	 * @param subtitleTrackList    the list of subtitle tracks
	 * @param subtitleTrackToFind  the subtitle track to find
	 * @return  the index of the requested subtitle track, or the list size if it is not found
	 */
	public static int indexOfSubtitleTrack(List<DRMContent.SubtitleTrack> subtitleTrackList, DRMContent.SubtitleTrack subtitleTrackToFind)
	{
		// Same rule as indexOfAudioTrack, with matching done by SubtitleTrackHelper.isSame.
		int index = 0;
		for (DRMContent.SubtitleTrack subtitleTrack : subtitleTrackList)
		{
			if (SubtitleTrackHelper.isSame(subtitleTrack, subtitleTrackToFind))
			{
				break;
			}
			index++;
		}
		return index;
	}

	/**
	 * Get subtitle type for some subtitle keyword.
	 *
	 * @param subtitleTypeName the subtitle keyword
	 * @return subtitle track type, or UNKNOWN if the keyword is not known
	 */
	public static DRMContent.SubtitleTrackType subtitleTypeFor(String subtitleTypeName)
	{
		for (Map.Entry<DRMContent.SubtitleTrackType, List<String>> entry : subtitleKeywords.entrySet())
		{
			if (entry.getValue().contains(subtitleTypeName))
			{
				return entry.getKey();
			}
		}
		// A null or unlisted keyword ends up here.
		return DRMContent.SubtitleTrackType.UNKNOWN;
	}

	/**
	 * Determines if a track with the given name is allowed to be used.
	 *
	 * @param name the name.
	 * @return <code>true</code> if it can be used, otherwise <code>false</code>.
	 */
	public static boolean isAllowedTrackName(String name)
	{
		// Every player type returned by getPlayerType needs an entry in playerTypeKeywords, or a
		// non-null name hits a null list. A null name is always allowed.
		List<String> notAllowedList = playerTypeKeywords.get(DRMAgentUtils.getPlayerTypeInfo());
		return  (name == null || !notAllowedList.contains(name.toUpperCase()));
	}

	/**
	 * Determines if the media is audio only.
	 *
	 * @param videoQualityLevelList list of video quality levels
	 * @return  <code>true</code> if the list contains the audio only video quality level, otherwise <code>false</code>.
	 */
	public static boolean isAudioOnly(List<DRMContent.VideoQualityLevel> videoQualityLevelList)
	{
		boolean result = false;

		if (videoQualityLevelList != null && !videoQualityLevelList.isEmpty())
		{
			// True for a single-element list holding the audio-only level, compared with equals.
			result = 	(videoQualityLevelList.size() == 1) &&
						(videoQualityLevelList.contains(DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL));
		}

		// The loop also returns true when the audio-only level appears anywhere in a longer list,
		// compared by reference here.
		if (!result && videoQualityLevelList != null)
		{
			for (DRMContent.VideoQualityLevel qualityLevel : videoQualityLevelList)
			{
				if (qualityLevel == DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL)
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}
}
