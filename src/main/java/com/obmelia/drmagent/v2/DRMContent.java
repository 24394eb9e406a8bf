/*
 * Declares what an application does with a content the agent made: read its rights, build a
 * licence challenge, play it through open or a media player, choose tracks and quality levels, and
 * cache it through Download and Play. The nested value classes describe tracks and quality levels,
 * and the shared constants stand for default or single tracks and levels. DRMAgentImpl gives each
 * content a random session id and passes the request's custom data to retrieveChallenge during
 * licence acquisition.
 */
package com.obmelia.drmagent.v2;

import android.content.Context;

import com.obmelia.drmagent.v2.download.DownloadManager;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.subtitles.SideloadedSubtitleManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A protected (or clear) content opened through the agent: its rights, licence challenge, tracks
 * and quality levels, and its media player.
 */
public interface DRMContent {

	/** Profile of a video quality level. */
	enum VideoProfile {
		AUDIO_ONLY,
		VIDEO,
		UNKNOWN
	}

	/** Kind of a subtitle track. */
	enum SubtitleTrackType {
		SUBTITLE,
		CLOSED_CAPTIONS,
		UNKNOWN
	}

	/** One video quality level of a content. */
	class VideoQualityLevel {
		public final int mBitRate;
		public final int mWidth;
		public final int mHeight;
		public final VideoProfile mVideoProfile;

		public VideoQualityLevel(int bitRate, int width, int height, VideoProfile videoProfile) {
			mBitRate = bitRate;
			mWidth = width;
			mHeight = height;
			mVideoProfile = videoProfile;
		}

		/**
		 * Two levels are equal when bit rate, width, height and profile all match, so any level
		 * built as (-1, -1, -1, UNKNOWN) equals SINGLE_VIDEO_QUALITY_LEVEL. hashCode folds the
		 * same fields with 31 and adds the profile's hash; a level with a null profile can be
		 * compared but throws NullPointerException when hashed.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof VideoQualityLevel)) {
				return false;
			}
			VideoQualityLevel other = (VideoQualityLevel) o;
			return mBitRate == other.mBitRate && mWidth == other.mWidth && mHeight == other.mHeight
					&& mVideoProfile == other.mVideoProfile;
		}

		@Override
		public int hashCode() {
			return ((mBitRate * 31 + mWidth) * 31 + mHeight) * 31 + mVideoProfile.hashCode();
		}
	}

	/** One audio track of a content. */
	class AudioTrack {
		public final String mName;
		public final String mLanguage;
		/**
		 * The map and the quality level list start empty, are mutable and are returned as they
		 * are; for the shared DEFAULT_AUDIO_TRACK and SINGLE_AUDIO_TRACK constants, any change
		 * made through these getters is seen by every user of the constant.
		 */
		private final Map<String, Object> mMetaData = new HashMap<String, Object>();
		private final List<AudioQualityLevel> mAudioQualityLevels = new ArrayList<AudioQualityLevel>();

		public AudioTrack(String name, String language) {
			mName = name;
			mLanguage = language;
		}

		/** The track's attributes in its media descriptor (e.g. its HLS "GROUP-ID"). */
		public Map<String, Object> getMetaData() {
			return mMetaData;
		}

		public List<AudioQualityLevel> getAudioQualityLevels() {
			return mAudioQualityLevels;
		}
	}

	/** One audio quality level of a content. */
	class AudioQualityLevel {
		public final int mBitRate;

		public AudioQualityLevel(int bitRate) {
			mBitRate = bitRate;
		}
	}

	/** One subtitle track of a content. */
	class SubtitleTrack {
		public final String mName;
		public final String mLanguage;
		public final SubtitleTrackType mType;
		public final String mFourCC;

		public SubtitleTrack(String name, String language, SubtitleTrackType type, String fourCC) {
			mName = name;
			mLanguage = language;
			mType = type;
			mFourCC = fourCC;
		}
	}

	/** What a Download and Play session downloads. */
	class DownloadAndPlayRequest {
		public List<AudioTrack> mAudioTracks;
		public List<SubtitleTrack> mSubtitleTracks;
		public VideoQualityLevel mVideoQualityLevel;
		public AudioQualityLevel mAudioQualityLevel;
	}

	/**
	 * Shared marker values: audio-only video is (0, 0, 0, AUDIO_ONLY), an unknown single level is
	 * all -1 with UNKNOWN, and -1 marks an unknown audio bit rate. Video levels match by value
	 * through equals; AudioTrack, AudioQualityLevel and SubtitleTrack define no equals, so their
	 * markers match only by reference.
	 */
	VideoQualityLevel AUDIO_ONLY_VIDEO_QUALITY_LEVEL = new VideoQualityLevel(0, 0, 0, VideoProfile.AUDIO_ONLY);
	VideoQualityLevel SINGLE_VIDEO_QUALITY_LEVEL = new VideoQualityLevel(-1, -1, -1, VideoProfile.UNKNOWN);
	AudioTrack DEFAULT_AUDIO_TRACK = new AudioTrack("default", null);
	AudioTrack SINGLE_AUDIO_TRACK = new AudioTrack("single", null);
	AudioQualityLevel DEFAULT_AUDIO_QUALITY_LEVEL = new AudioQualityLevel(-1);
	SubtitleTrack NO_SUBTITLE_TRACK = new SubtitleTrack("none", null, SubtitleTrackType.UNKNOWN, null);

	/**
	 * DRMAgentImpl sets a random UUID here when it makes the content, so two contents opened on
	 * the same URI still get distinct session ids.
	 */
	UUID getSessionID();
	void setSessionID(UUID uuid);
	UUID getDownloadAndPlayIdentifier();
	Map<String, Object> getDRMContentSessionStore();
	void setCustomData(String customData);
	void setLaUrlOverride(String url);
	URI getOriginalContentURI();
	DRMContentFormat getDRMContentFormat();
	DRMScheme getDRMScheme();
	DRMRights getDRMRights();
	DRMRights getCachedDRMRights();
	String getContentType();
	String getMetaData(DRMMetaData metaDataKey);
	DRMContentState getDRMContentState();
	void stopPlayback();
	void release();
	/**
	 * DRMAgentImpl.acquireLicense calls this with the request's custom data, which may be null, on
	 * the caller's thread and before it resolves the licence server address; the returned bytes
	 * are what the handler posts.
	 */
	byte[] retrieveChallenge(String customData);
	byte[] retrieveChallenge();
	boolean isDownloadAndPlay();
	DRMCacheInfo getDRMCacheInfo();
	boolean hasCachedData();
	boolean performCacheIntegrityCheck(boolean overrideLiveDescriptor);
	boolean clearCachedData();
	UUID enableDownloadAndPlay(DRMContent.DownloadAndPlayRequest request);
	MediaPlayer retrieveMediaPlayer(Context context);
	MediaPlayer retrieveMediaPlayer(Context context, DRMLicenseAcquisitionHandler licenseAcquisitionHandler);
	URI open();
	URI open(DRMLicenseAcquisitionHandler licenseAcquisitionHandler);
	void deleteRights();
	AudioTrack getAudioTrack();
	List<DRMContent.AudioTrack> getAudioTracks();
	AudioQualityLevel getAudioQualityLevel();
	SubtitleTrack getSubtitleTrack();
	List<SubtitleTrack> getSubtitleTracks();
	void setSubtitleTrack(SubtitleTrack subtitleTrack);
	SideloadedSubtitleManager getSideloadedSubtitleManager();
	DRMContentListener getDRMContentListener();
	void setDRMContentListener(DRMContentListener drmContentListener);
	void setDRMLicenseAcquisitionHandler(DRMLicenseAcquisitionHandler licenseAcquisitionHandler);
	void setVideoQualityLevels(List<VideoQualityLevel> qualityLevels);
	List<VideoQualityLevel> getVideoQualityLevels();
	List<VideoQualityLevel> getSelectedVideoQualityLevels();
	boolean hasMultipleVideoQualityLevels();
	boolean isLive();
	boolean isProtected();
	void setDownloadEventListener(DownloadManager.DownloadEventListener listener);
	DownloadManager.DownloadEventListener getDownloadEventListener();
	MediaManifest getMediaManifest();
	void setMediaManifestUpdateListener(MediaManifest.MediaManifestUpdateListener listener);	void setAudioTrack(AudioTrack audioTrack);
	void setAudioTrack(AudioTrack audioTrack, AudioQualityLevel audioQualityLevel);
}
