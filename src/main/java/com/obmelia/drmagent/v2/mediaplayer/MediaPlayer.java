/*
 * Declares the playback contract for protected content: lifecycle calls (prepare, start, pause,
 * seekTo, stop, reset, release), video output targets, listener registration, and selection of
 * audio, subtitle and closed-caption tracks and video quality levels. Each kind of event has its
 * own single-method listener interface; info and error events are typed by the enums below, with
 * their details passed as an untyped extra. Positions and durations are long rather than int. Call
 * order is not fixed here; only the exception types of the lifecycle methods are declared.
 */
package com.obmelia.drmagent.v2.mediaplayer;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.id3.Id3Frame;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.IOException;
import java.util.List;

/**
 * The player a {@link DRMContent} hands out, with an android.media.MediaPlayer-like API plus the
 * content's tracks and quality levels.
 */
public interface MediaPlayer {

	/** Events reported to {@link OnInfoListener}. */
	enum OnInfoEventType {
		MEDIA_INFO_BUFFERING_START,
		MEDIA_INFO_BUFFERING_END,
		MEDIA_INFO_VIDEO_RENDERING_START,
		MEDIA_INFO_BANDWIDTH,
		MEDIA_INFO_NOT_SEEKABLE,
		MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE,
		MEDIA_INFO_VIDEO_TRACK_LAGGING
	}

	/** Errors reported to {@link OnErrorListener}. */
	enum OnErrorEventType {
		MEDIA_ERROR_IO,
		MEDIA_ERROR_TIMED_OUT,
		MEDIA_ERROR_UNKNOWN,
		MEDIA_ERROR_INTERNAL
	}

	interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer player, int percent);
	}

	interface OnCompletionListener {
		void onCompletion(MediaPlayer player);
	}

	interface OnErrorListener {
		/**
		 * The extra's runtime type is not fixed by this signature; the listener returns a boolean
		 * to the player.
		 */
		boolean onError(MediaPlayer player, OnErrorEventType what, Object extra);
	}

	interface OnInfoListener {
		boolean onInfo(MediaPlayer player, OnInfoEventType what, Object extra);
	}

	interface OnPreparedListener {
		void onPrepared(MediaPlayer player);
	}

	interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayer player);
	}

	interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer player, int width, int height);
	}

	interface OnTimedTextListener {
		/**
		 * Receives each Subtitle to show; Subtitle.NO_SUBTITLE carries null text and the
		 * NO_INTERVAL span of -1 to -1.
		 */
		void onSubtitle(MediaPlayer player, Subtitle subtitle);
	}

	interface Id3MetadataListener {
		/**
		 * Frames come as a list per callback, and unlike the other listeners no player is passed.
		 */
		void onId3Metadata(List<Id3Frame> id3Frames);
	}

	/** Chooses among the video quality levels while playing (handed to the player's track selection). */
	interface VideoQualityLevelEvaluator {
	}

	void attachAuxEffect(int effectId);
	void setAudioTrack(DRMContent.AudioTrack track);
	/**
	 * Overload that also picks an audio quality level along with the track.
	 */
	void setAudioTrack(DRMContent.AudioTrack track, DRMContent.AudioQualityLevel qualityLevel);
	void setSubtitleTrack(DRMContent.SubtitleTrack track);
	/**
	 * The caller supplies the CodecCounters object and the player writes into its public int
	 * fields.
	 */
	void updateCodecCounters(CodecCounters counters);
	int getAudioSessionId();
	long getCurrentPosition();
	/**
	 * long, where android.media.MediaPlayer returns int.
	 */
	long getDuration();
	int getVideoHeight();
	int getVideoWidth();
	boolean isLooping();
	boolean isPlaying();
	void pause() throws IllegalStateException;
	void prepare() throws IOException, IllegalStateException;
	void prepareAsync() throws IllegalStateException;
	void release();
	void reset();
	/**
	 * Takes a long position rather than the int of android.media.MediaPlayer's seekTo(int).
	 */
	void seekTo(long position) throws IllegalStateException;
	void setAudioSessionId(int sessionId) throws IllegalArgumentException, IllegalStateException;
	void setAuxEffectSendLevel(float level);
	/**
	 * One of two ways to give the video output; setSurface below takes a Surface directly.
	 */
	void setDisplay(SurfaceHolder holder);
	void setLooping(boolean looping);
	void setNextMediaPlayer(MediaPlayer mediaPlayer);
	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
	void setOnCompletionListener(OnCompletionListener listener);
	void setOnErrorListener(OnErrorListener listener);
	void setOnInfoListener(OnInfoListener listener);
	void setId3MetadataListener(Id3MetadataListener listener);
	Object retrieveMediaPlayer();
	void setOnPreparedListener(OnPreparedListener listener);
	void setOnSeekCompleteListener(OnSeekCompleteListener listener);
	void setOnTimedTextListener(OnTimedTextListener listener);
	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
	void setScreenOnWhilePlaying(boolean screenOn);
	void setSurface(Surface surface);
	void setVideoScalingMode(int scalingMode);
	void setVolume(float leftVolume, float rightVolume);
	void setWakeMode(Context context, int mode);
	void start() throws IllegalStateException;
	void stop() throws IllegalStateException;
	/**
	 * Closed-caption tracks are chosen by index with an on/off flag, not through SubtitleTrack
	 * objects.
	 */
	void setupClosedCaptionTrack(int trackIndex, boolean enabled);
	void setVideoQualityLevelEvaluator(VideoQualityLevelEvaluator qualityLevelEvaluator);
	/**
	 * Subtitle tracks set here come from setSubtitleTrack; closed captions use
	 * setupClosedCaptionTrack instead.
	 */
	DRMContent.SubtitleTrack getSubtitleTrack();
	DRMContent.AudioTrack getAudioTrack();
	List<DRMContent.AudioTrack> getAudioTracks();
	List<DRMContent.SubtitleTrack> getSubtitleTracks();
	List<DRMContent.VideoQualityLevel> getVideoQualityLevels();
	DRMContent.AudioQualityLevel getAudioQualityLevel();}
