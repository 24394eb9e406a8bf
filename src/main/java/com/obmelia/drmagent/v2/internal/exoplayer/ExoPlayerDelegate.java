/*
 * Wraps one ExoPlayer instance and turns its many callbacks into a few listener interfaces for
 * playback state, errors, video statistics, ID3 metadata and subtitles. Preparation is
 * asynchronous: prepare() hands a CancellablePreparer to the PlayerFactory, and only when that
 * preparer calls back does sessionState become READY and the surface, track choices and
 * player.prepare take effect. The state reported to listeners is built from sessionState together
 * with the player's own state, and updatePlaybackState notifies only when that state or
 * play-when-ready changes. Track choices wait in trackIndices and go through TrackSelectionHelper
 * once the session is ready; the first onVideoEnabled applies them all.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.Surface;

import com.obmelia.android.exoplayer.DefaultLoadControl;
import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.android.exoplayer.ExoPlayerFactory;
import com.obmelia.android.exoplayer.ExoPlayerLibraryInfo;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.Renderer;
import com.obmelia.android.exoplayer.Timeline;
import com.obmelia.android.exoplayer.audio.AudioRendererEventListener;
import com.obmelia.android.exoplayer.decoder.DecoderCounters;
import com.obmelia.android.exoplayer.drm.StreamingDrmSessionManager;
import com.obmelia.android.exoplayer.metadata.MetadataRenderer;
import com.obmelia.android.exoplayer.metadata.id3.Id3Frame;
import com.obmelia.android.exoplayer.source.AdaptiveMediaSourceEventListener;
import com.obmelia.android.exoplayer.source.ExtractorMediaSource;
import com.obmelia.android.exoplayer.source.MediaSource;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.text.Cue;
import com.obmelia.android.exoplayer.text.TextRenderer;
import com.obmelia.android.exoplayer.trackselection.AdaptiveVideoTrackSelection;
import com.obmelia.android.exoplayer.trackselection.DefaultTrackSelector;
import com.obmelia.android.exoplayer.trackselection.MappingTrackSelector;
import com.obmelia.android.exoplayer.trackselection.TrackSelections;
import com.obmelia.android.exoplayer.trackselection.TrackSelector;
import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.android.exoplayer.upstream.DefaultAllocator;
import com.obmelia.android.exoplayer.upstream.LoaderErrorThrower;
import com.obmelia.android.exoplayer.video.VideoFrameReleaseTimeHelper;
import com.obmelia.android.exoplayer.video.VideoRendererEventListener;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoplayerMediaPlayerHelper.PlayerThread;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.nativeplayer.PlayerProperties;
import com.obmelia.drmagent.v2.mediaplayer.CodecCounters;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.subtitles.Interval;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The same instance serves as the listener for player events, renderer outputs, DRM session
 * events, media source loading and bandwidth samples; callbacks that need no action are left
 * empty.
 */
public final class ExoPlayerDelegate
implements ExoPlayer.EventListener, AudioRendererEventListener, StreamingDrmSessionManager.EventListener, MetadataRenderer.Output,
        AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener, TextRenderer.Output, TrackSelector.EventListener<MappingTrackSelector.MappedTrackInfo>,
        BandwidthMeter.EventListener, LoaderErrorThrower, VideoRendererEventListener
{

  /**
   * Any number can be added through addPlaybackListener; the copy-on-write list lets callbacks
   * loop over a snapshot while listeners are added.
   */
  public interface PlaybackListener
  {
    /**
     * playbackState is the value from getPlaybackState, so a session still preparing arrives as
     * STATE_IDLE rather than the player's raw state.
     */
    void onStateChanged(boolean playWhenReady, int playbackState);

    void onVideoSizeChanged(int width, int height);

    /**
     * Called from onPlayerError, after sessionState has dropped back to idle.
     */
    void onError(Exception e);
  }

  /**
   * Holds a single listener; while it is null, load and DRM errors are not reported anywhere.
   */
  public interface ErrorListener
  {
    /**
     * Fed only by the ExtractorMediaSource onLoadError; the adaptive-source onLoadError with the
     * longer signature forwards nothing.
     */
    void onLoadError(IOException e);

    void onDrmError(Exception e);
  }

  public interface VideoStatsListener
  {
    void onFirstFrameRendered();

    void onFramesDropped(int dropped);

    void onBandwidthSample(long bitrateEstimate);

    /**
     * Fired from onDownstreamFormatChanged, and only for track types 0 and 2.
     */
    void onFormatChanged(Format newFormat, int selectionReason);
  }

  /**
   * Receives frames only while trackIndices[3] is not -1.
   */
  public interface MetadataListener
  {
    void onMetadata(List<Id3Frame> metadata);
  }

  public interface SubtitleListener
  {
    void onSubtitle(Subtitle subtitle);
  }

  /**
   * Supplies the bandwidth meter to each new track selection and carries out the asynchronous
   * preparation in prepare().
   */
  private final PlayerFactory playerFactory;
  /**
   * Built on the looper given to the constructor; the track selector posts its events through it,
   * and getPlaybackHandler exposes it.
   */
  private final Handler handler;
  private final CopyOnWriteArrayList<PlaybackListener> listeners;

  /**
   * Quit and then set to null in release().
   */
  private PlayerThread playbackThread;
  private ExoPlayer player;
  /**
   * Null until prepareRenderers; index 0 is treated as the video renderer, and index 1 receives
   * the messages from setVolume and setAuxEffectSendLevel.
   */
  private Renderer[] renderers;
  private Renderer videoRenderer;
  private Surface surface;
  /**
   * Together with lastReportedState, the last pair sent to listeners, used to skip repeated
   * notifications.
   */
  private boolean lastPlayWhenReady;
  private int lastReportedState;
  /**
   * The delegate's own stage: IDLE, BUFFERING while the factory prepares, READY once renderers
   * arrive. Surface messages and track updates are sent only in READY.
   */
  private int sessionState;
  private int[] trackIndices;
  private MappingTrackSelector trackSelector;
  private TrackSelectionHelper trackSelectionController;
  /**
   * The preparation in flight; set to null when it completes or on release.
   */
  private CancellablePreparer preparer;
  /**
   * Decides which enable callback, audio or video, supplies decoderCounters.
   */
  private boolean useSecureDecoder;
  /**
   * Makes sure onVideoEnabled applies the stored track choices only once.
   */
  private boolean hasVideoEnabled;
  private ErrorListener errorListener;
  private VideoStatsListener statsListener;
  private MetadataListener metadataListener;
  private SubtitleListener subtitleListener;
  private DRMContentImpl content;
  /**
   * Audio decoder counters when secure decoders are in use, video decoder counters otherwise; null
   * until the matching enable callback.
   */
  private DecoderCounters decoderCounters;
  private int audioSessionId;
  private int scalingMode;
  private MediaPlayer.VideoQualityLevelEvaluator qualityEvaluator;

  public ExoPlayerDelegate(DRMContentImpl content, Looper looper, final PlayerFactory playerFactory, int minBufferMs, int maxBufferMs, PlayerThread playbackThread)
  {
    this.content = content;
    this.playerFactory = playerFactory;
    this.playbackThread = playbackThread;
    handler = new Handler(looper);
    // The anonymous factory reads content and qualityEvaluator each time it creates a selection,
    // so an evaluator set later through setQualityEvaluator applies to selections made after that
    // call.
    AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory =
        new AdaptiveVideoTrackSelection.Factory(null) {
          @Override
          public AdaptiveVideoTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new BandwidthTrackSelection(group, tracks, playerFactory.getBandwidthMeter(),
                ExoPlayerDelegate.this.content, ExoPlayerDelegate.this.qualityEvaluator);
          }
        };
    trackSelector = new DefaultTrackSelector(handler, videoTrackSelectionFactory);
    trackSelector.addListener(this);
    trackSelectionController = new TrackSelectionHelper(trackSelector, videoTrackSelectionFactory, this);
    // minBufferMs and maxBufferMs come from the caller; the 30000 and 2500L values between them
    // are fixed here.
    DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(true, 65536),
        minBufferMs, 30000,
        2500L, maxBufferMs);

    // Turns player tracing on only when the agent logger allows verbose output.
    ExoPlayerLibraryInfo.TRACE_ENABLED = DRMAgentLogger.isLoggableV();

    VideoFrameReleaseTimeHelper.setLoggingEnabled(PlayerProperties.getProperty(PlayerProperties.ExoPlayerSettings.ExoPlayerExtensionKeys.logFrameReleaseTimes));

    player = ExoPlayerFactory.newInstance(renderers, trackSelector, loadControl);
    player.addListener(this);
    listeners = new CopyOnWriteArrayList<PlaybackListener>();
    // Both states start idle, so no state event goes out until something actually changes.
    lastReportedState = ExoPlayer.STATE_IDLE;
    sessionState = ExoPlayer.STATE_IDLE;
    // Track indices per type: 0 video, 1 audio, 2 subtitle, 3 ID3 metadata; -1 disables a type
    trackIndices = new int[4];
    // Subtitles start disabled; video, audio and metadata keep the Java default index 0.
    trackIndices[2] = -1;
    useSecureDecoder = false;
    hasVideoEnabled = false;
  }

  public void addPlaybackListener(PlaybackListener listener) {
    listeners.add(listener);
  }

  public void setErrorListener(ErrorListener errorListener) {
    this.errorListener = errorListener;
  }

  public void setStatsListener(VideoStatsListener statsListener) {
    this.statsListener = statsListener;
  }

  public void setMetadataListener(MetadataListener metadataListener) {
    this.metadataListener = metadataListener;
  }

  public void setSubtitleListener(SubtitleListener subtitleListener) {
    this.subtitleListener = subtitleListener;
  }

  /**
   * The surface is stored even before preparation ends; if the session is not READY yet,
   * prepareRenderers sends it later.
   */
  public void setVideoSurface(Surface surface) {
    this.surface = surface;
    sendSurfaceMessage(false);
  }

  /**
   * Sends a blocking message, so when the player is ready the call returns only after the player
   * has taken the null surface.
   */
  public void clearVideoSurface() {
    surface = null;
    sendSurfaceMessage(true);
  }

  /**
   * Does nothing when the index is unchanged. A change to type 0 only resends the surface; for
   * example setTrackIndex(1, 2) stores 2 and calls updateTrackSelection(1).
   */
  public void setTrackIndex(int type, int index) {
    if (trackIndices[type] != index) {
      trackIndices[type] = index;
      if (type == 0) {
        sendSurfaceMessage(false);
      } else {
        updateTrackSelection(type);
      }
    }
  }

  /**
   * The argument is checked against the stored subtitle index: with trackIndices[2] == 3,
   * clearSubtitleTrack(3) sets it to -1 and turns subtitles off, while clearSubtitleTrack(1) does
   * nothing.
   */
  public void clearSubtitleTrack(int type) {
    if (trackIndices[2] == type) {
      trackIndices[2] = -1;
      updateTrackSelection(2);
    }
  }

  /**
   * Stops a player that is already READY and cancels any earlier preparer, so a late callback from
   * it cannot install stale renderers. The BUFFERING state is set before the factory is called.
   */
  public void prepare() {
    if (sessionState == ExoPlayer.STATE_READY) {
      player.stop();
    }
    if (preparer != null) {
      preparer.cancel();
    }
    sessionState = ExoPlayer.STATE_BUFFERING;
    updatePlaybackState();
    preparer = new CancellablePreparer();
    playerFactory.preparePlayer(this, preparer);
  }

  /* package */ void prepareRenderers(Renderer[] renderers, MediaSource mediaSource,
      boolean useSecureDecoder) {

    // Reached only through a CancellablePreparer that was not cancelled. The renderers and READY
    // must be set before sendSurfaceMessage, or the message would be skipped; the surface message
    // is queued before player.prepare.
    this.preparer = null;
    this.renderers = renderers;
    this.useSecureDecoder = useSecureDecoder;
    videoRenderer = renderers[0];
    sessionState = ExoPlayer.STATE_READY;
    updatePlaybackState();
    sendSurfaceMessage(false);
    player.prepare(renderers, mediaSource);
  }

  public void stop() {
    player.stop();
  }

  /**
   * Cancels a pending preparer first, so its callback cannot reach prepareRenderers after the
   * player has been released.
   */
  public void release() {
    if (preparer != null) {
      preparer.cancel();
      preparer = null;
    }
    sessionState = ExoPlayer.STATE_IDLE;
    surface = null;

    player.release();

    // quitSafely is used from JELLY_BEAN_MR2 on; older versions fall back to quit.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      playbackThread.quitSafely();
    }
    else {
      playbackThread.quit();
    }

    playbackThread = null;
  }

  public void setPlayWhenReady(boolean playbackState) {
    player.setPlayWhenReady(playbackState);
  }

  public void seekTo(long positionMs) {
    player.seekTo(positionMs);
  }

  /**
   * Needs renderers, which prepareRenderers sets; sends volume to renderers[1] as message type 2.
   */
  public void setVolume(float volume) {
    player.sendMessages(new ExoPlayer.ExoPlayerMessage(renderers[1], 2, volume));
  }

  /**
   * Leaves counters untouched until an enable callback has stored decoderCounters; ensureUpdated
   * runs before the fields are copied.
   */
  public void updateCodecCounters(CodecCounters counters){
    if(decoderCounters == null){
      return;
    }
    decoderCounters.ensureUpdated();

    counters.mCodecInitCount = decoderCounters.decoderInitCount;
    counters.mCodecReleaseCount = decoderCounters.decoderReleaseCount;
    counters.mInputBufferCount = decoderCounters.inputBufferCount;
    counters.mRenderedOutputBufferCount = decoderCounters.renderedOutputBufferCount;
    counters.mSkippedOutputBufferCount = decoderCounters.skippedOutputBufferCount;
    counters.mDroppedOutputBufferCount = decoderCounters.droppedOutputBufferCount;
    counters.mMaxConsecutiveDroppedOutputBufferCount = decoderCounters.maxConsecutiveDroppedOutputBufferCount;
  }

  /**
   * A session still being prepared by the factory is reported as STATE_IDLE whatever the player
   * says; otherwise the player's own state is returned.
   */
  public int getPlaybackState() {
    if (sessionState == ExoPlayer.STATE_BUFFERING) {
      return ExoPlayer.STATE_IDLE;
    }

    int playerState = player.getPlaybackState();
    if (sessionState == ExoPlayer.STATE_READY && playerState == ExoPlayer.STATE_IDLE) {
      playerState = ExoPlayer.STATE_IDLE;
    }

    return playerState;
  }

  public long getPosition() {
    return player.getCurrentPosition();
  }

  public long getDuration() {
    return player.getDuration();
  }

  public int getBufferedPercentage() {
    return player.getBufferedPercentage();
  }

  public boolean getPlayWhenReady() {
    return player.getPlayWhenReady();
  }

  public int getAudioSessionId() {
    return audioSessionId;
  }

  public void setAudioSessionId(int audioSessionId) {
    this.audioSessionId = audioSessionId;
  }

  public Handler getPlaybackHandler() {
    return handler;
  }

  public void setScalingMode(int scalingMode) {
    this.scalingMode = scalingMode;
  }

  public int getScalingMode() {
    return this.scalingMode;
  }

  /** attachAuxEffect keeps the effect id through setScalingMode. */
  public int getAuxEffectId() {
    return scalingMode;
  }

  /**
   * Like setVolume, this needs renderers to be set; the level goes to renderers[1] as message type
   * 5.
   */
  public void setAuxEffectSendLevel(float level) {
    ExoPlayer.ExoPlayerMessage message = new ExoPlayer.ExoPlayerMessage(renderers[1], 5, level);
    player.sendMessages(message);
  }

  // ExoPlayer.EventListener impl

  @Override
  public void onLoadingChanged(boolean isLoading) {
    // Not needed.
  }

  /**
   * The arguments are not used; the state is worked out again from the player and sessionState.
   */
  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int state) {
    updatePlaybackState();
  }

  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest) {
    // Not needed.
  }

  @Override
  public void onPlayerError(ExoPlaybackException e) {
    // Taking sessionState out of READY turns later surface messages and track updates into no-ops
    // until prepare runs again.
    sessionState = ExoPlayer.STATE_IDLE;
    for (PlaybackListener listener : listeners) {
      listener.onError(e);
    }
  }

  @Override
  public void onPositionDiscontinuity() {
    // Not needed.
  }

  @Override
  public void onAudioEnabled(DecoderCounters counters) {
    // With secure decoders the counters come from the audio side; onVideoEnabled stores video
    // counters only when secure decoders are off.
    if(useSecureDecoder) {
      this.decoderCounters = counters;
    }
  }

  @Override
  public void onAudioSessionId(int sessionId) {
    audioSessionId = sessionId;
  }

  @Override
  public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    // Not needed.
  }

  @Override
  public void onAudioInputFormatChanged(Format format) {
    // Not needed.
  }

  @Override
  public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    // Not needed.
  }

  @Override
  public void onAudioDisabled(DecoderCounters counter) {
    // Not needed.
  }

  @Override
  public void onVideoEnabled(DecoderCounters counters) {
    // The first video enable is when the session is READY and the selector can act, so stored
    // choices for renderer types 0, 1 and 2 are applied here. Index 3 is not applied, because it
    // only gates onMetadata.
    if (!hasVideoEnabled) {
      trackSelectionController.selectTracks(content.getSelectedVideoQualityLevels());
      if (useSecureDecoder) {
        // With secure decoders the video index becomes -1, so the updateTrackSelection(0) call
        // below marks renderer 0 as disabled in the selector.
        trackIndices[0] = -1;
      } else {
        decoderCounters = counters;
      }
      updateTrackSelection(0);
      updateTrackSelection(1);
      updateTrackSelection(2);
      hasVideoEnabled = true;
    }
  }

  @Override
  public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    // Not needed.
  }

  @Override
  public void onVideoInputFormatChanged(Format format) {
    // Not needed.
  }

  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    // Only width and height are forwarded; rotation and pixel aspect ratio are dropped.
    for (PlaybackListener listener : listeners) {
      listener.onVideoSizeChanged(width, height);
    }
  }

  @Override
  public void onRenderedFirstFrame(Surface surface) {
    if (statsListener != null) {
      statsListener.onFirstFrameRendered();
    }
  }

  @Override
  public void onVideoDisabled(DecoderCounters counters) {
    // Not needed.
  }

  @Override
  public void onDroppedFrames(int count, long elapsedMs) {
    if (statsListener != null) {
      statsListener.onFramesDropped(count);
    }
  }

  @Override
  public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
    if (statsListener != null) {
      // Only the bitrate estimate is forwarded; elapsed time and byte count are dropped.
      statsListener.onBandwidthSample(bitrateEstimate);
    }
  }

  // StreamingDrmSessionManager.EventListener

  @Override
  public void onDrmKeysLoaded() {
    // Do nothing.
  }

  @Override
  public void onDrmSessionManagerError(Exception e) {
    if (errorListener != null) {
      errorListener.onDrmError(e);
    }
  }

  // MetadataRenderer.Output

  @Override
  public void onMetadata(Object metadata) {
    List<Id3Frame> id3Frames = (List<Id3Frame>) metadata;
    // Metadata is dropped while the metadata index is -1, even if a listener is set.
    if(metadataListener != null && trackIndices[3] != -1) {
      metadataListener.onMetadata(id3Frames);
    }
  }

  // TextRenderer.Output
  @Override
  public void onCues(List<Cue> cues) {
    // An empty cue list becomes one Subtitle with null text. A list with cues gives one callback
    // per cue that has text: SpannableStringBuilder text keeps its spans, other text is flattened
    // with toString, and cues with null text are skipped. For example, two cues, one with null
    // text, give one callback.
    if (cues.isEmpty()) {
      // No cues: report an empty subtitle
      if(subtitleListener != null){
        Subtitle subtitle = new Subtitle(Interval.NO_INTERVAL, (String)null);
        subtitleListener.onSubtitle(subtitle);
      }
    }
    else {
      for (Cue cue : cues) {
        if(subtitleListener != null) {
          Subtitle subtitle = Subtitle.NO_SUBTITLE;
          if (cue.text != null && cue.text instanceof SpannableStringBuilder) {
            subtitle = new Subtitle(Interval.NO_INTERVAL, (SpannableStringBuilder) cue.text);
            subtitleListener.onSubtitle(subtitle);
          } else if (cue.text != null) {
            subtitle = new Subtitle(Interval.NO_INTERVAL, cue.text.toString());
            subtitleListener.onSubtitle(subtitle);
          }
        }
      }
    }
  }

  @Override
  public void onTrackSelectionsChanged(TrackSelections<? extends MappingTrackSelector.MappedTrackInfo> trackSelections) {
    // Do nothing
  }

  // AdaptiveMediaSourceEventListener
  @Override
  public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
    if(statsListener != null && trackFormat != null) {
      String id = trackFormat.id;
    }
  }

  @Override
  public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

  }

  @Override
  public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

  }

  @Override
  public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {

  }

  @Override
  public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {

  }

  @Override
  public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
    DRMAgentLogger.d("ExoplayerDelegate", "Downstream format changed: %d (%s)", trackType, trackFormat.id);

    // Only track types 0 and 2 reach the stats listener.
    if (statsListener != null && (trackType == 0 || trackType == 2)) {
      statsListener.onFormatChanged(trackFormat, trackSelectionReason);
    }
  }

  // ExtractorMediaSource.EventListener

  @Override
  public void onLoadError(IOException error) {
    // Loading errors from the extractor source go to the error listener, not to
    // PlaybackListener.onError.
    if (errorListener != null) {
      errorListener.onLoadError(error);
    }
  }

  // LoaderErrorThrower.

  @Override
  public void maybeThrowError() throws IOException {
    // Do nothing.
  }

  @Override
  public void maybeThrowError(int minRetryCount) throws IOException {
    // Do nothing.
  }

  // Internal methods.

  private void updatePlaybackState() {
    // Example: during prepare, BUFFERING is reported as IDLE, so if the last pair was (false,
    // IDLE) and play-when-ready is still false, no listener is called.
    boolean newPlayWhenReady = player.getPlayWhenReady();
    int newState = getPlaybackState();

    DRMAgentLogger.d("ExoplayerDelegate", "States: lastReported: %d playbackState: %d", lastReportedState, newState);

    if (lastPlayWhenReady != newPlayWhenReady || lastReportedState != newState) {
      for (PlaybackListener listener : listeners) {
        listener.onStateChanged(newPlayWhenReady, newState);
      }
      lastPlayWhenReady = newPlayWhenReady;
      lastReportedState = newState;
    }
  }

  private void sendSurfaceMessage(boolean blockingOperation) {
    // videoRenderer is set only in prepareRenderers, so outside READY nothing is sent; the surface
    // itself, possibly null, goes as message type 1.
    if (sessionState == ExoPlayer.STATE_READY) {
      ExoPlayer.ExoPlayerMessage message = new ExoPlayer.ExoPlayerMessage(videoRenderer, 1,
          surface);
      if (blockingOperation) {
        player.blockingSendMessages(message);
      } else {
        player.sendMessages(message);
      }
    }
  }

  private void updateTrackSelection(int type) {
    // Choices made before the session is READY stay in trackIndices and are applied by
    // onVideoEnabled.
    if (sessionState != ExoPlayer.STATE_READY) {
      // We'll deal with this when the renderers are built.
      return;
    }

    int trackIndex = trackIndices[type];
    if (trackIndex == -1) {
      // An index of -1 disables the whole renderer type instead of choosing a track.
      trackSelector.setRendererDisabled(type, true);
    } else {
      if (content.getDRMContentFormat() != DRMContentFormat.HTTP_LIVE_STREAMING) {
        // Enable the selected track.
        trackSelectionController.overrideSelection(type, type == 0 ? null : trackIndex);
      } else {
        // HLS: pause while the selection changes; subtitle indices shift by one without closed captions.
        boolean haveVideoAndAudio = false;
        // Keeps the current play-when-ready so playback can resume after it is paused for the
        // override.
        boolean pushPlayer = player.getPlayWhenReady();

        player.setPlayWhenReady(false);

        // haveVideoAndAudio is true when any subtitle track is closed captions; if none is, the
        // index moves up by one. For example, index 0 becomes 1 without such a track and stays 0
        // with one.
        if(type == 2) {
          for (DRMContent.SubtitleTrack track : content.getSubtitleTracks()) {
            if (track.mType == DRMContent.SubtitleTrackType.CLOSED_CAPTIONS) {
              haveVideoAndAudio = true;
              break;
            }
          }
          trackIndex += haveVideoAndAudio ? 0 : 1;
        }

        trackSelectionController.overrideSelection(type, type == 0 ? null : trackIndex);

        player.setPlayWhenReady(pushPlayer);
      }
    }
  }

  /**
   * Read each time the anonymous factory creates a BandwidthTrackSelection, not fixed at
   * construction.
   */
  public void setQualityEvaluator(MediaPlayer.VideoQualityLevelEvaluator qualityEvaluator) {
    this.qualityEvaluator = qualityEvaluator;
  }

  /**
   * A one-way cancel flag: after cancel(), a late onSourcePrepared is ignored instead of reaching
   * prepareRenderers.
   */
  private final class CancellablePreparer implements SourcePreparer {

    private boolean cancelled;

    @Override
    public void onSourcePrepared(Renderer[] renderers, MediaSource mediaSource,
        boolean useSecureDecoders) {
      if (!cancelled) {
        prepareRenderers(renderers, mediaSource, useSecureDecoders);
      }
    }

    public void cancel() {
      cancelled = true;
    }

  }

  /**
   * preparePlayer gets the preparer, and the delegate relies on its onSourcePrepared call to reach
   * READY.
   */
  public interface PlayerFactory {

    BandwidthMeter getBandwidthMeter();

    void preparePlayer(ExoPlayerDelegate player, SourcePreparer preparer);

  }

  public interface SourcePreparer {

    void onSourcePrepared(Renderer[] renderers, MediaSource mediaSource, boolean useSecureDecoders);

  }

}
