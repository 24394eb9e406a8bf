/*
 * Adapts an ExoPlayerDelegate to the MediaPlayer interface for DRM content. It turns the
 * delegate's numeric playback states, errors, format and frame statistics, and ID3 frames into the
 * interface's listener callbacks. A PlayerStateMachine holds the interface-level state and is
 * shared by two kinds of code: caller-thread methods such as prepare, start, seekTo, pause and
 * release push states into it, and delegate callbacks resolve the transient states BUFFERING,
 * SEEKING, PREPARING and RELEASING when the delegate reports idle, ready or ended. Every listener
 * event is posted to a Handler on the supplied main Looper, and each posted runnable checks its
 * listener field again before calling it.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.metadata.id3.ApicFrame;
import com.obmelia.android.exoplayer.metadata.id3.BinaryFrame;
import com.obmelia.android.exoplayer.metadata.id3.GeobFrame;
import com.obmelia.android.exoplayer.metadata.id3.Id3Frame;
import com.obmelia.android.exoplayer.metadata.id3.PrivFrame;
import com.obmelia.android.exoplayer.metadata.id3.TxxxFrame;
import com.obmelia.android.exoplayer.source.BehindLiveWindowException;
import com.obmelia.android.exoplayer.upstream.HttpDataSource;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.PlayerType;
import com.obmelia.drmagent.v2.internal.exoplayer.PlayerStateMachine.PlayerState;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.nativeplayer.MediaPlayerHelper;
import com.obmelia.drmagent.v2.mediaplayer.CodecCounters;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.subtitles.Subtitle;
import com.obmelia.drmagent.v2.utils.SubtitleTrackHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ExoplayerMediaPlayer implements MediaPlayer {
    private static final String TAG = "ExoplayerMediaPlayer";
    /**
     * Upper bound on how long release() keeps re-reading the state after releasing the delegate,
     * while it waits for a callback to move it to END, STOPPED or ERROR.
     */
    private static final int DRM_SESSION_PROPAGATION_BUFFER_TIME_MILLIS = 2000;
    /**
     * Sleep between the state checks in the blocking prepare() loop.
     */
    private static final int POLLING_TIME_MILLIS = 50;
    /**
     * Written by the delegate's video-size callback and returned by the getters. Both stay 0 until
     * the first size report.
     */
    private int videoHeight;
    private int videoWidth;
    /**
     * Last video bitrate seen in onFormatChanged. It starts at 0, so the first format with a
     * nonzero bitrate produces a quality-level event.
     */
    int currentBitrate;

    /**
     * Every listener callback is posted through this handler, so listeners run on the main
     * looper's thread and never on the delegate's callback thread.
     */
    protected final Handler handler;
    /**
     * Listener fields hold the wrappers built by the setters, not the caller's objects. A null
     * field means the matching events are dropped, even events already posted, because each
     * runnable checks the field again.
     */
    OnCompletionListener completionListener;
    private OnPreparedListener preparedListener;
    OnInfoListener infoListener;
    Id3MetadataListener id3MetadataListener;
    OnBufferingUpdateListener bufferingUpdateListener;
    protected OnTimedTextListener timedTextListener;
    OnVideoSizeChangedListener videoSizeChangedListener;
    OnErrorListener errorListener;
    private OnSeekCompleteListener seekCompleteListener;

    protected PlayerType playerType;
    protected DRMContentImpl drmContent;
    ExoPlayerDelegate exoPlayer;
    /**
     * Shared between caller threads (prepare, seekTo, start, pause, stop, release) and the
     * delegate's callback thread. prepare() and release() wait on the transitions made by the
     * callbacks.
     */
    private PlayerStateMachine stateMachine = new PlayerStateMachine();
    /**
     * Taken only by release(), so its release sequence runs under the lock.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Set only at the end of release(). It is read before the lock is taken, and reset() also
     * checks it.
     */
    private boolean released = false;
    /**
     * Volatile because dispatchError sets it on the callback thread while prepare() polls it on
     * the caller thread. A fatal error ends the blocking wait with an IOException.
     */
    private volatile boolean prepareFailed = false;

    public ExoplayerMediaPlayer(DRMContentImpl drmContent, Looper mainLooper, ExoPlayerDelegate exoPlayer) {
        currentBitrate = 0;
        // Only drmContent and mainLooper are checked. The exoPlayer argument is used at once to
        // attach listeners, so it must not be null.
        DRMAgentUtils.checkNotNull("drmContent", drmContent);
        DRMAgentUtils.checkNotNull("mainLooper", mainLooper);
        playerType = PlayerType.EXOPLAYER;
        this.drmContent = drmContent;
        handler = new Handler(mainLooper);
        this.exoPlayer = exoPlayer;
        // DRM and load errors are dispatched as MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO or
        // MEDIA_ERROR_TIMED_OUT. dispatchError treats these types as non-fatal, so they reach the
        // error listener without moving the state to ERROR or failing prepare().
        this.exoPlayer.setErrorListener(new ExoPlayerDelegate.ErrorListener() {
            @Override
            public final void onDrmError(final Exception exception) {
                DRMAgentLogger.e(ExoplayerMediaPlayer.TAG, "[INTERNAL ERROR] Error occurred: " + exception.getMessage(), exception);
                // The DRMAgentException takes the delegate exception's message and cause, not the
                // exception itself. Its error code is always GENERAL_DRM_ERROR.
                dispatchError(exception, OnErrorEventType.MEDIA_ERROR_UNKNOWN, new DRMAgentException(exception.getMessage(), DRMError.GENERAL_DRM_ERROR, exception.getCause()));
            }

            @Override
            public final void onLoadError(final IOException exception) {
                DRMAgentLogger.e(ExoplayerMediaPlayer.TAG, "[INTERNAL ERROR] Error occurred: " + exception.getMessage(), exception);
                // Checks run in order: an HTTP response-code failure is an HTTP error, then an
                // IOException caused by a SocketTimeoutException is a timeout, and anything else
                // is a generic IO error. For example, a read that timed out becomes
                // MEDIA_ERROR_TIMED_OUT with IO_NETWORK_ERROR.
                if(exception instanceof HttpDataSource.InvalidResponseCodeException) {
                    dispatchError(exception, OnErrorEventType.MEDIA_ERROR_IO, new DRMAgentException(exception.getMessage(), DRMError.IO_HTTP_ERROR, exception.getCause()));
                } else if(exception.getCause() != null && exception.getCause() instanceof SocketTimeoutException) {
                    dispatchError(exception, OnErrorEventType.MEDIA_ERROR_TIMED_OUT, new DRMAgentException(exception.getMessage(), DRMError.IO_NETWORK_ERROR, exception.getCause()));
                } else {
                    dispatchError(exception, OnErrorEventType.MEDIA_ERROR_IO, new DRMAgentException(exception.getMessage(), DRMError.IO_ERROR, exception.getCause()));
                }
            }
        });
        this.exoPlayer.addPlaybackListener(new ExoPlayerDelegate.PlaybackListener() {
            @Override
            public final void onStateChanged(boolean playWhenReady, int state) {
                // The delegate reports states as integers 1 to 4, which the log messages below
                // name idle, buffering, ready and completed. Any other value is only logged.
                switch (state) {
                    case 1: {
                        DRMAgentLogger.d(ExoplayerMediaPlayer.TAG, "Media playback entered idle state: %b/%d", playWhenReady, state);
                        // An idle report while RELEASING completes release(), whose wait loop is
                        // watching for END. ERROR and END are kept, so a later idle report cannot
                        // hide a failure or a finished release.
                        PlayerState currentState = stateMachine.getCurrentState();
                        if (currentState == PlayerState.RELEASING) {
                            stateMachine.transition(PlayerState.END);
                        } else if(currentState != PlayerState.ERROR
                                && currentState != PlayerState.END) {
                            stateMachine.transition(PlayerState.IDLE);
                        }
                        break;
                    }
                    case 2: {
                        DRMAgentLogger.d(ExoplayerMediaPlayer.TAG, "Media playback entered buffering state: %b/%d", playWhenReady, state);
                        PlayerState currentState = stateMachine.getCurrentState();
                        // Buffering reports that arrive during or after release are ignored, so no
                        // buffering events are sent after release has begun.
                        if(currentState == PlayerState.RELEASING
                                || currentState == PlayerState.END) {
                            DRMAgentLogger.v(ExoplayerMediaPlayer.TAG, "We are releasing, will ignore this");
                            return;
                        }
                        // Only the first buffering report in a row moves the state to BUFFERING
                        // and sends MEDIA_INFO_BUFFERING_START. Repeated reports only send
                        // buffering-percentage updates.
                        if (currentState != PlayerState.BUFFERING) {
                            stateMachine.transition(PlayerState.BUFFERING);
                            if (infoListener != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (infoListener != null) {
                                            // The buffered percentage is read when the runnable
                                            // runs on the main thread, not when the delegate
                                            // reported buffering.
                                            infoListener.onInfo(ExoplayerMediaPlayer.this, OnInfoEventType.MEDIA_INFO_BUFFERING_START, exoPlayer.getBufferedPercentage());
                                        }
                                    }
                                });
                            }
                        }
                        // This update is posted on every buffering report, including repeats while
                        // the state is already BUFFERING.
                        if (bufferingUpdateListener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (bufferingUpdateListener != null) {
                                        bufferingUpdateListener.onBufferingUpdate(ExoplayerMediaPlayer.this, exoPlayer.getBufferedPercentage());
                                    }
                                }
                            });
                        }
                        break;
                    }
                    case 3: {
                        DRMAgentLogger.d(ExoplayerMediaPlayer.TAG, "Media playback entered ready state: %b/%d", playWhenReady, state);
                        PlayerState currentState = stateMachine.getCurrentState();
                        // A ready report while RELEASING also ends the release, just as an idle
                        // report does.
                        if (currentState == PlayerState.RELEASING) {
                            stateMachine.transition(PlayerState.END);
                        } else if(currentState == PlayerState.BUFFERING) {
                            // notifyBufferingEnd transitions to LAST_PUSHED_STATE, which changes
                            // the state. The state is therefore read again, and that result
                            // decides whether a seek finishes, preparation completes or a
                            // seek-complete event is sent.
                            notifyBufferingEnd();
                            PlayerState newState = stateMachine.getCurrentState();
                            switch (newState) {
                                case SEEKING: {
                                    onSeekFinished();
                                    break;
                                }
                                case PREPARING: {
                                    notifyPrepared();
                                    break;
                                }
                                case PLAYING: {
                                    PlayerState previousState = stateMachine.getPreviousState();
                                    // After buffering ends, playback that was reached through a
                                    // seek or from a pause only sends a seek-complete event. No
                                    // state transition is made.
                                    if (previousState == PlayerState.SEEKING || previousState == PlayerState.PAUSED) {
                                        notifySeekComplete();
                                        break;
                                    }
                                }
                            }
                        } else if(currentState == PlayerState.SEEKING) {
                            // A seek that did not pass through buffering finishes here.
                            onSeekFinished();
                        } else {
                            // A first ready report while PREPARING completes preparation. This is
                            // the transition that the prepare() loop waits for. Ready reports in
                            // any other state, such as PLAYING or PAUSED, change nothing.
                            if (currentState == PlayerState.PREPARING) {
                                notifyPrepared();
                                return;
                            }
                        }
                        break;
                    }
                    case 4: {
                        DRMAgentLogger.d(ExoplayerMediaPlayer.TAG, "Media playback entered completed state: %b/%d", playWhenReady, state);
                        PlayerState currentState;
                        boolean unwinding = true;
                        // Each pass resolves one transient state, either ending buffering or
                        // finishing a seek, and sends its notifications. It then reads the state
                        // again. Buffering and seeking that are nested are therefore both closed
                        // before COMPLETE is entered.
                        while (unwinding) {
                            currentState = stateMachine.getCurrentState();
                            switch (currentState) {
                                case BUFFERING: {
                                    notifyBufferingEnd();
                                    break;
                                }
                                case SEEKING: {
                                    onSeekFinished();
                                    break;
                                }
                                default: {
                                    unwinding = false;
                                    break;
                                }
                            }
                        }
                        // COMPLETE is entered whatever state remained after the unwinding. The
                        // completion listener is then posted.
                        stateMachine.transition(PlayerState.COMPLETE);
                        if (completionListener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if(completionListener != null) {
                                        completionListener.onCompletion(ExoplayerMediaPlayer.this);
                                    }
                                }
                            });
                        }
                        break;
                    }
                    default: {
                        DRMAgentLogger.d(ExoplayerMediaPlayer.TAG, "Media playback entered unknown state: %b/%d", playWhenReady, state);
                        break;
                    }
                }
            }

            @Override
            public final void onVideoSizeChanged(final int width, final int height) {
                DRMAgentLogger.d(ExoplayerMediaPlayer.TAG, "Video size change: " + width + "/" + height);
                // The size is stored before the listener check, so getVideoWidth and
                // getVideoHeight reflect the new size even when no listener is set.
                videoWidth = width;
                videoHeight = height;
                if(videoSizeChangedListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if(videoSizeChangedListener != null) {
                                videoSizeChangedListener.onVideoSizeChanged(ExoplayerMediaPlayer.this, width, height);
                            }
                        }
                    });
                }
            }

            // Matches only an ExoPlaybackException of type 0, the library's source-error type. It
            // walks the cause chain of the source exception looking for BehindLiveWindowException
            // at any depth.
            private boolean isBehindLiveWindow(Exception exception) {
                if (!(exception instanceof ExoPlaybackException)
                        || ((ExoPlaybackException) exception).type != 0) {
                    return false;
                }
                for (Throwable cause = ((ExoPlaybackException) exception).getSourceException();
                     cause != null;
                     cause = cause.getCause()) {
                    if(cause instanceof BehindLiveWindowException) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public final void onError(Exception exception) {
                DRMAgentLogger.e(ExoplayerMediaPlayer.TAG, "Error: " + exception.getMessage(), exception);
                // Every playback error is dispatched as MEDIA_ERROR_INTERNAL, which dispatchError
                // treats as fatal. A behind-live-window failure carries a new
                // BehindLiveWindowException as the extra, so listeners can tell it apart by type.
                // Other errors carry 0.
                if(isBehindLiveWindow(exception)) {
                    dispatchError(exception, OnErrorEventType.MEDIA_ERROR_INTERNAL, new BehindLiveWindowException());
                } else {
                    dispatchError(exception, OnErrorEventType.MEDIA_ERROR_INTERNAL, 0);
                }
            }
        });
        this.exoPlayer.setStatsListener(new ExoPlayerDelegate.VideoStatsListener() {
            @Override
            public final void onFormatChanged(final Format format, int trigger) {
                DRMAgentLogger.v(ExoplayerMediaPlayer.TAG, "Bitrate switch detected: " + currentBitrate + " => " + format.bitrate + "(" + trigger + ") - Frame-rate for this variant: " + format.frameRate);
                // A quality-level event is sent only when the bitrate changes. For example,
                // formats of 800000, 800000 and 1200000 produce two events, one for 800000 and one
                // for 1200000. The runnable reads the bitrate from the captured final format.
                if(currentBitrate != format.bitrate) {
                    if(infoListener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if(infoListener != null) {
                                    infoListener.onInfo(ExoplayerMediaPlayer.this, OnInfoEventType.MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE, format.bitrate);
                                }
                            }
                        });
                    }
                    currentBitrate = format.bitrate;
                }
            }

            @Override
            public final void onFramesDropped(final int frameCount) {
                if(infoListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if(infoListener != null) {
                                // The extra is the count of dropped frames that the delegate
                                // reported.
                                infoListener.onInfo(ExoplayerMediaPlayer.this, OnInfoEventType.MEDIA_INFO_VIDEO_TRACK_LAGGING, frameCount);
                            }
                        }
                    });
                }
            }

            @Override
            public final void onBandwidthSample(final long bitrateEstimate) {
                if(infoListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if(infoListener != null) {
                                // The long estimate is narrowed to int for the extra argument, so
                                // values above Integer.MAX_VALUE do not pass through intact.
                                infoListener.onInfo(ExoplayerMediaPlayer.this, OnInfoEventType.MEDIA_INFO_BANDWIDTH, (int)bitrateEstimate);
                            }
                        }
                    });
                }
            }

            @Override
            public final void onFirstFrameRendered() {
                if(infoListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if(infoListener != null) {
                                // Sent with extra 0 each time the delegate reports a first
                                // rendered frame.
                                infoListener.onInfo(ExoplayerMediaPlayer.this, OnInfoEventType.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                            }
                        }
                    });
                }
            }
        });
        this.exoPlayer.setMetadataListener(new ExoPlayerDelegate.MetadataListener() {
            @Override
            public final void onMetadata(final List<Id3Frame> frames) {
                if(id3MetadataListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // The library frames are converted to the API's frame types inside the
                            // runnable, so the conversion runs on the main thread. A new list is
                            // built for each delivery.
                            if(id3MetadataListener != null) {
                                List<com.obmelia.drmagent.v2.id3.Id3Frame> id3Frames = new ArrayList<>();
                                for(Id3Frame frame : frames) {
                                    if(frame instanceof ApicFrame) {
                                        ApicFrame apicFrame = (ApicFrame)frame;
                                        id3Frames.add(new com.obmelia.drmagent.v2.id3.ApicFrame(
                                                apicFrame.mimeType,
                                                apicFrame.description,
                                                apicFrame.pictureType,
                                                apicFrame.pictureData));
                                    } else if(frame instanceof GeobFrame) {
                                        GeobFrame geobFrame = (GeobFrame)frame;
                                        id3Frames.add(new com.obmelia.drmagent.v2.id3.GeobFrame(
                                                geobFrame.mimeType,
                                                geobFrame.filename,
                                                geobFrame.description,
                                                geobFrame.data));
                                    } else if(frame instanceof PrivFrame) {
                                        PrivFrame privFrame = (PrivFrame)frame;
                                        id3Frames.add(new com.obmelia.drmagent.v2.id3.PrivFrame(
                                                privFrame.owner,
                                                privFrame.privateData));
                                    } else if(frame instanceof TxxxFrame) {
                                        TxxxFrame txxxFrame = (TxxxFrame)frame;
                                        id3Frames.add(new com.obmelia.drmagent.v2.id3.TxxxFrame(
                                                txxxFrame.description,
                                                txxxFrame.value));
                                    } else {
                                        // Frames that are not APIC, GEOB, PRIV or TXXX are cast to
                                        // BinaryFrame, so the delegate must deliver only these
                                        // five kinds.
                                        BinaryFrame binaryFrame = (BinaryFrame)frame;
                                        id3Frames.add(new com.obmelia.drmagent.v2.id3.BinaryFrame(
                                                binaryFrame.id,
                                                binaryFrame.data));
                                    }
                                }
                                id3MetadataListener.onId3Metadata(id3Frames);
                            }
                        }
                    });
                }
            }
        });
        // The state becomes IDLE only after every delegate listener has been attached.
        stateMachine.transition(PlayerState.IDLE);
    }

    /**
     * MEDIA_ERROR_IO, MEDIA_ERROR_TIMED_OUT and MEDIA_ERROR_UNKNOWN only reach the error listener.
     * Every other type also reports any DRMAgentException found in the exception chain to the
     * native bridge with the content URL, moves the state to ERROR, and sets prepareFailed. The
     * extra is passed to the listener unchanged.
     */
    private void dispatchError(Exception exception, OnErrorEventType what, final Object extra) {
        final OnErrorEventType errorType = what;
        Throwable drmException = DRMAgentUtils.findDRMAgentException(exception);
        switch (what) {
            case MEDIA_ERROR_IO:
            case MEDIA_ERROR_TIMED_OUT:
            case MEDIA_ERROR_UNKNOWN:
                break;
            default:
                if (drmException != null) {
                    try {
                        // Converting the original content URI to a URL can throw
                        // MalformedURLException. In that case the native callback is skipped, but
                        // the state change and listener dispatch below still happen.
                        DRMAgentNativeBridge.nativeErrorCallback(((DRMAgentException) drmException).getDRMError(),
                                drmContent.getOriginalContentURI().toURL());
                    } catch (MalformedURLException e) {
                        // The error is still reported to the listener below
                    }
                }
                stateMachine.transition(PlayerState.ERROR);
                prepareFailed = true;
                break;
        }
        if (errorListener != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (errorListener != null) {
                        errorListener.onError(ExoplayerMediaPlayer.this, errorType, extra);
                    }
                }
            });
        }
    }

    private void notifyBufferingEnd() {
        // The transition runs before anything is posted. The buffering update is posted before
        // MEDIA_INFO_BUFFERING_END, so listeners see the final percentage before the end event.
        stateMachine.transition(PlayerState.LAST_PUSHED_STATE);
        if(bufferingUpdateListener != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if(bufferingUpdateListener != null) {
                        bufferingUpdateListener.onBufferingUpdate(ExoplayerMediaPlayer.this, exoPlayer.getBufferedPercentage());
                    }
                }
            });
        }
        if(infoListener != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if(infoListener != null) {
                        infoListener.onInfo(ExoplayerMediaPlayer.this, OnInfoEventType.MEDIA_INFO_BUFFERING_END, exoPlayer.getBufferedPercentage());
                    }
                }
            });
        }
    }

    private void notifyPrepared() {
        // PREPARED is set before anything is posted. This transition is what ends the blocking
        // prepare() loop. For live content, MEDIA_INFO_NOT_SEEKABLE is posted after onPrepared, so
        // it reaches the info listener after the prepared callback.
        stateMachine.transition(PlayerState.PREPARED);
        if(preparedListener != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if(preparedListener != null) {
                        preparedListener.onPrepared(ExoplayerMediaPlayer.this);
                    }
                }
            });
        }

        if(infoListener != null &&
                drmContent.isLive()) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if(infoListener != null) {
                        infoListener.onInfo(ExoplayerMediaPlayer.this, OnInfoEventType.MEDIA_INFO_NOT_SEEKABLE, 0);
                    }
                }
            });
        }
    }

    private void notifySeekComplete() {
        // No state is changed here. The seek-complete wrapper set in setOnSeekCompleteListener
        // also calls clearSeeking, which only happens when a seek-complete listener is set.
        if(seekCompleteListener != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if(seekCompleteListener != null) {
                        seekCompleteListener.onSeekComplete(ExoplayerMediaPlayer.this);
                    }
                }
            });
        }
    }

    private void onSeekFinished() {
        // The transition to LAST_PUSHED_STATE runs before the notification.
        DRMAgentLogger.d(TAG, "Playback state after seek is: " + exoPlayer.getPlaybackState());
        stateMachine.transition(PlayerState.LAST_PUSHED_STATE);
        notifySeekComplete();
    }

    @Override
    public final void attachAuxEffect(int effectId) {
        PlayerState currentState = stateMachine.getCurrentState();
        if (!(currentState != PlayerState.PREPARED)) {
            DRMAgentLogger.d(TAG, "Called attachAuxEffect() while player in illegal state: " + currentState);
            throw new DRMAgentException("Error while calling attachAuxEffect", DRMError.INVALID_STATE);
        }
        this.exoPlayer.setScalingMode(effectId);
    }

    @Override
    public final void setAudioTrack(DRMContent.AudioTrack track) {
        // The track is recorded on the content first. Its index is then looked up in the list the
        // delegate uses: the download-and-play request's tracks for HLS download-and-play, and the
        // content's tracks otherwise. The index is applied with type 1. setSubtitleTrack uses type
        // 2 for subtitles.
        this.drmContent.setAudioTrack(track);
        List<DRMContent.AudioTrack> audioTracks;
        if(this.drmContent.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING &&
                this.drmContent.isDownloadAndPlay()) {
            audioTracks = this.drmContent.getDownloadAndPlayRequest().mAudioTracks;
        } else {
            audioTracks = this.drmContent.getAudioTracks();
        }
        int trackIndex = MediaPlayerHelper.indexOfAudioTrack(audioTracks, track);
        exoPlayer.setTrackIndex(1, trackIndex);
    }

    @Override
    public final void setAudioTrack(DRMContent.AudioTrack track, DRMContent.AudioQualityLevel qualityLevel) {
        // The one-argument overload runs first and selects the track on the delegate. The quality
        // level is only recorded on the content afterwards.
        setAudioTrack(track);
        this.drmContent.setAudioTrack(track, qualityLevel);
    }

    @Override
    public final void setSubtitleTrack(DRMContent.SubtitleTrack track) {
        // The delegate is changed only when there is a subtitle source, the track differs from the
        // current one, and there are no sideloaded subtitle tracks. The content's selected track
        // is updated in every case at the end.
        if(!drmContent.getSubtitleSource().isEmpty() &&
                !SubtitleTrackHelper.isSame(track, this.drmContent.getSubtitleTrack()) &&
                !this.drmContent.getSideloadedSubtitleManager().hasSideloadedSubtitleTracks()) {
            List<DRMContent.SubtitleTrack> subtitleTracks;
            if ((this.drmContent.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING)
                    && this.drmContent.isDownloadAndPlay()) {
                subtitleTracks = this.drmContent.getDownloadAndPlayRequest().mSubtitleTracks;
            } else {
                subtitleTracks = this.drmContent.getSubtitleTracks();
            }
            int trackIndex;
            if (SubtitleTrackHelper.isSame(track, DRMContent.NO_SUBTITLE_TRACK)) {
                trackIndex = MediaPlayerHelper.indexOfSubtitleTrack(subtitleTracks, this.drmContent.getSubtitleTrack());
                this.exoPlayer.clearSubtitleTrack(trackIndex);
            } else {
                trackIndex = MediaPlayerHelper.indexOfSubtitleTrack(subtitleTracks, track);
                this.exoPlayer.setTrackIndex(2, trackIndex);
            }
        }
        this.drmContent.setSubtitleTrack(track);
    }

    @Override
    public final void updateCodecCounters(CodecCounters counters) {
        this.exoPlayer.updateCodecCounters(counters);
    }

    @Override
    public final int getAudioSessionId() {
        return this.exoPlayer.getAudioSessionId();
    }

    @Override
    public final long getCurrentPosition() {
        long currentPosition;
        // With no delegate the position is 0 instead of a NullPointerException.
        if(exoPlayer == null ) {
            currentPosition = 0;
        } else {
            currentPosition = exoPlayer.getPosition();
            // For non-live Smooth Streaming, the manifest start timestamp is removed after
            // dividing it by timeScale/1000. For example, timeScale 10000000 and startTimestamp
            // 50000000000 give a divisor of 10000 and an offset of 5000000. seekTo adds the same
            // offset back, so positions round-trip.
            if(!this.drmContent.isLive() &&
                    this.drmContent.getDRMContentFormat() == DRMContentFormat.SMOOTH_STREAMING) {
                currentPosition -=
                        (drmContent.getMediaManifest()
                                .getStartTimestamp() / (drmContent.getMediaManifest()
                                .getTimeScale() / 1000));
            }
        }
        return currentPosition;
    }

    @Override
    public final long getDuration() {
        return this.exoPlayer.getDuration();
    }

    @Override
    public final int getVideoHeight() {
        return this.videoHeight;
    }

    @Override
    public final int getVideoWidth() {
        return this.videoWidth;
    }

    @Override
    public final boolean isLooping() {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public final boolean isPlaying() {
        try {
            // Returns true only when the delegate will play when ready and the state is BUFFERING,
            // SEEKING or PLAYING. An IllegalStateException from the delegate is logged and
            // reported as not playing.
            if (this.exoPlayer != null && exoPlayer.getPlayWhenReady()) {
                switch (stateMachine.getCurrentState()) {
                    case BUFFERING:
                    case SEEKING:
                    case PLAYING:
                        return true;
                    default:
                        break;
                }
            }
        } catch (IllegalStateException e) {
            DRMAgentLogger.e(TAG, "Called isPlaying() while player in illegal state", e);
        }
        return false;
    }

    @Override
    public final void pause() throws IllegalStateException {
        // The state moves to PAUSED before the delegate stops playing when ready. A ready report
        // that arrives later finds PAUSED and sends nothing.
        this.stateMachine.transition(PlayerState.PAUSED);
        this.exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public final void prepare() throws IOException, IllegalStateException {
        this.stateMachine.transition(PlayerState.PREPARING);
        // The flag is cleared after PREPARING is set, so a fatal error from an earlier attempt
        // does not end this wait.
        prepareFailed = false;
        // Blocks the caller until the ready callback moves the state to PREPARED, or until an
        // error moves it to ERROR. The state is checked every POLLING_TIME_MILLIS, with no time limit.
        this.exoPlayer.prepare();
        PlayerState newState = this.stateMachine.getCurrentState();
        // If the ready callback already set PREPARED before the first read, the loop is skipped.
        // Non-fatal errors leave prepareFailed unset, so the wait continues after them.
        while (newState != PlayerState.PREPARED) {
            if (prepareFailed) {
                throw new IOException("Error while preparing the player");
            }
            try {
                Thread.sleep(POLLING_TIME_MILLIS);
                newState = this.stateMachine.getCurrentState();
            } catch (InterruptedException exception) {
                // Thread.sleep clears the thread's interrupt status when it throws. The interrupt
                // only survives as this IOException.
                throw new IOException("Interrupted while waiting for preparation");
            }
        }
    }

    @Override
    public final void prepareAsync() throws IllegalStateException {
        // The delegate's prepare runs on a new thread, and this method returns at once. Success
        // arrives through the ready callback and the prepared listener, and failure through the
        // error listener. prepareFailed is not reset here.
        this.stateMachine.transition(PlayerState.PREPARING);
        new Thread(new Runnable() {
            @Override
            public final void run() {
                exoPlayer.prepare();
            }
        }).start();
    }

    @Override
    public final void release() {
        // The released flag is checked before the lock is taken, so a call made after a completed
        // release returns without locking.
        if(released) {
            DRMAgentLogger.v(TAG, "Already released, will bail early");
            return;
        }
        lock.lock();
        try {
            DRMAgentLogger.v(TAG, "Releasing media player");
            long startTime = System.currentTimeMillis();
            // Content playback is stopped and its release listeners suspended before the state
            // machine enters RELEASING. The state is captured first, because the switch below
            // depends on the state before release.
            drmContent.stopPlayback();
            DRMAgentLogger.v(TAG, "Playback stopped in %d", (System.currentTimeMillis() - startTime));
            drmContent.suspendReleaseListeners();
            long releaseBegan = System.currentTimeMillis();
            PlayerState currentState = stateMachine.getCurrentState();
            DRMAgentLogger.v(TAG, "Releasing media player (in state " + currentState + ")");
            stateMachine.transition(PlayerState.RELEASING);
            try {
                // States with no active playback go straight to END. BUFFERING, SEEKING and
                // PLAYING stop the delegate instead, and END is then reached when the idle or
                // ready callback sees RELEASING. Other states, such as IDLE, INITIALIZED or
                // PAUSED, do neither.
                switch (currentState) {
                    case ERROR:
                    case PREPARING:
                    case COMPLETE:
                    case STOPPED:
                    case PREPARED: {
                        // Move to the END state directly in these cases
                        stateMachine.transition(PlayerState.END);
                        break;
                    }
                    case BUFFERING:
                    case SEEKING:
                    case PLAYING: {
                        // Stop playback
                        exoPlayer.stop();
                        break;
                    }
                    default:
                        break;
                }
                exoPlayer.release();
                if (currentState != PlayerState.ERROR) {
                    long startWait = System.currentTimeMillis();
                    boolean finished = false;
                    // Reads the state repeatedly until a callback sets END, STOPPED or ERROR, or
                    // until 2000 ms have passed. If no callback arrives, the loop ends after the
                    // time limit with the state still RELEASING.
                    while(!finished &&
                            System.currentTimeMillis() - startWait < DRM_SESSION_PROPAGATION_BUFFER_TIME_MILLIS) {
                        currentState = stateMachine.getCurrentState();
                        switch (currentState) {
                            case END:
                            case STOPPED: {
                                finished = true;
                                break;
                            }
                            case ERROR: {
                                DRMAgentLogger.w(TAG, "Suddenly entered error state, will bail");
                                finished = true;
                                break;
                            }
                        }
                    }
                } else {
                    // After an error the delegate is not expected to report again, so END is set
                    // directly without waiting.
                    stateMachine.transition(PlayerState.END);
                }
                DRMAgentLogger.v(TAG, "Media player released in %d ms", (System.currentTimeMillis() - releaseBegan));
            } catch (Exception e) {
                DRMAgentLogger.e(TAG, "Error while releasing player: " + e.getMessage(), e);
            }
            drmContent.releaseMediaPlayer();
            DRMAgentLogger.v(TAG, "Media player released in %d", (System.currentTimeMillis() - startTime));
            released = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void reset() {
        // Only content playback is stopped. The state machine and the delegate are left unchanged,
        // and nothing happens after release.
        if(!released) {
            this.drmContent.stopPlayback();
        }
    }

    @Override
    public final void seekTo(long position) throws IllegalStateException {
        DRMAgentLogger.v(TAG, "Seek requested: %d", position);
        // SEEKING is pushed before the delegate seeks, so the next ready or ended report finishes
        // the seek and sends seek-complete.
        this.stateMachine.transition(PlayerState.SEEKING);
        if(!this.drmContent.isLive() &&
                this.drmContent.getDRMContentFormat() == DRMContentFormat.SMOOTH_STREAMING) {
            // Adds the same Smooth Streaming start offset that getCurrentPosition subtracts, which
            // turns the caller's position into the delegate's timeline.
            position += this.drmContent.getMediaManifest().getStartTimestamp() / (this.drmContent.getMediaManifest().getTimeScale() / 1000);
        }
        this.exoPlayer.seekTo(position);
        // Sideloaded subtitles are enabled for the seek. The seek-complete wrapper disables them
        // again through clearSeeking.
        this.drmContent.setSideloadedSubtitlesEnabled(true);
    }

    @Override
    public final void setAudioSessionId(int sessionId) throws IllegalArgumentException, IllegalStateException {
        PlayerState currentState = stateMachine.getCurrentState();
        if(currentState == PlayerState.PREPARED) {
            DRMAgentLogger.d(TAG, "Called setAudioSessionId() while player in illegal state: " + currentState);
            throw new DRMAgentException("Error while calling setAudioSessionId", DRMError.INVALID_STATE);
        }
        exoPlayer.setAudioSessionId(sessionId);
    }

    @Override
    public final void setAuxEffectSendLevel(float level) {
        try {
            // Any exception from the delegate is replaced by a DRMAgentException with
            // MEDIA_PLAYER_PREPARATION_ERROR. The original exception is only logged, not chained.
            exoPlayer.setAuxEffectSendLevel(level);
        } catch (Exception e) {
            DRMAgentLogger.d(TAG, "Error calling setAuxEffectSendLevel on the delegated player: " + e.getMessage(), e);
            throw new DRMAgentException("Error while calling setAuxEffectSendLevel on the delegated player", DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
        }
    }

    /**
     * Not part of the MediaPlayer interface. This is the only place the state moves to
     * INITIALIZED, so it must be called after the content is set up and before prepare.
     */
    public final void markInitialized() {
        stateMachine.transition(PlayerState.INITIALIZED);
    }

    @Override
    public final void setDisplay(SurfaceHolder holder) {
        try {
            // A null holder clears the video surface. An IllegalStateException is logged and
            // swallowed here, whereas setSurface rethrows delegate failures as a
            // DRMAgentException.
            if (holder != null) {
                exoPlayer.setVideoSurface(holder.getSurface());
            } else {
                exoPlayer.clearVideoSurface();
            }
        } catch (IllegalStateException exception) {
            DRMAgentLogger.e(TAG, "Called setDisplay() while player in illegal state", exception);
        }
    }

    @Override
    public final void setLooping(boolean looping) {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public final void setNextMediaPlayer(MediaPlayer mediaPlayer) {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public final void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        if (listener != null) {
            // Each setter wraps the caller's listener so that it logs and then forwards with this
            // adapter as the player argument. Passing null clears the field, and events that are
            // already posted are then dropped.
            bufferingUpdateListener = new OnBufferingUpdateListener() {
                @Override
                public final void onBufferingUpdate(MediaPlayer player, int bufferingUpdate) {
                    DRMAgentLogger.v(TAG, "On onBufferingUpdate received");
                    listener.onBufferingUpdate(ExoplayerMediaPlayer.this, bufferingUpdate);
                }
            };
        } else {
            bufferingUpdateListener = null;
        }
    }

    @Override
    public final void setOnCompletionListener(final OnCompletionListener listener) {
        if (listener != null) {
            completionListener = new OnCompletionListener() {
                @Override
                public final void onCompletion(MediaPlayer player) {
                    DRMAgentLogger.v(TAG, "On completion received");
                    listener.onCompletion(ExoplayerMediaPlayer.this);
                }
            };
        } else {
            completionListener = null;
        }
    }

    @Override
    public final void setOnErrorListener(final OnErrorListener listener) {
        if(listener != null) {
            errorListener = new OnErrorListener() {
                @Override
                public final boolean onError(MediaPlayer player, OnErrorEventType what, Object extra) {
                    DRMAgentLogger.v(TAG, "Error received: what: " + what + " extra: " + extra);
                    // Content playback is stopped before the caller's listener runs. The
                    // listener's boolean result is returned, but the posted runnable in
                    // dispatchError does not use it.
                    drmContent.stopPlayback();
                    return listener.onError(ExoplayerMediaPlayer.this, what, extra);
                }
            };
        } else {
            errorListener = null;
        }
    }

    @Override
    public final void setOnInfoListener(final OnInfoListener listener) {
        if(listener != null) {
            infoListener = new OnInfoListener() {
                @Override
                public final boolean onInfo(MediaPlayer player, OnInfoEventType what, Object extra) {
                    DRMAgentLogger.v(TAG, "On onInfo received: what: %s extra: %d", what, extra);
                    return listener.onInfo(ExoplayerMediaPlayer.this, what, extra);
                }
            };
        } else {
            infoListener = null;
        }
    }

    @Override
    public final void setId3MetadataListener(final Id3MetadataListener listener) {
        if(listener != null) {
            id3MetadataListener = new Id3MetadataListener() {
                @Override
                public final void onId3Metadata(List<com.obmelia.drmagent.v2.id3.Id3Frame> id3Frames) {
                    for (com.obmelia.drmagent.v2.id3.Id3Frame frame : id3Frames) {
                        DRMAgentLogger.v(TAG, "On onId3Metadata received: id %s", frame.id);
                    }
                    listener.onId3Metadata(id3Frames);
                }
            };
        } else {
            id3MetadataListener = null;
        }
    }

    @Override
    public final Object retrieveMediaPlayer() {
        return null;
    }

    @Override
    public final void setOnPreparedListener(final OnPreparedListener listener) {
        if (listener != null) {
            preparedListener = new OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer player) {
                    DRMAgentLogger.v(TAG, "Prepared");
                    listener.onPrepared(ExoplayerMediaPlayer.this);
                }
            };
        } else {
            preparedListener = null;
        }
    }

    @Override
    public final void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        if (listener != null) {
            seekCompleteListener = new OnSeekCompleteListener() {
                @Override
                public final void onSeekComplete(MediaPlayer player) {
                    DRMAgentLogger.v(TAG, "On seekCompletion received");
                    // clearSeeking runs before the caller's listener, so sideloaded subtitles are
                    // already disabled when onSeekComplete is called.
                    clearSeeking();
                    listener.onSeekComplete(ExoplayerMediaPlayer.this);
                }
            };
        } else {
            seekCompleteListener = null;
        }
    }

    @Override
    public final void setOnTimedTextListener(final OnTimedTextListener listener) {
        if (listener != null) {
            // The caller's listener is wrapped so that it receives this adapter as the player.
            setTimedTextListener(new OnTimedTextListener() {
                @Override
                public final void onSubtitle(MediaPlayer player, Subtitle subtitle) {
                    listener.onSubtitle(ExoplayerMediaPlayer.this, subtitle);
                }
            });
        } else {
            setTimedTextListener(null);
        }
    }

    private void setTimedTextListener(OnTimedTextListener listener) {
        timedTextListener = listener;
        // A subtitle listener is registered on the delegate on every call, including when the
        // listener is cleared. Subtitles then reach dispatchSubtitle and are dropped there while
        // timedTextListener is null.
        exoPlayer.setSubtitleListener(new ExoPlayerDelegate.SubtitleListener() {
            @Override
            public final void onSubtitle(Subtitle subtitle) {
                dispatchSubtitle(subtitle);
            }
        });
    }

    @Override
    public final void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        if(listener != null) {
            videoSizeChangedListener = new OnVideoSizeChangedListener() {
                @Override
                public final void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                    DRMAgentLogger.v(TAG, "On video size changed received: " + width + "/" + height);
                    listener.onVideoSizeChanged(ExoplayerMediaPlayer.this, width, height);
                }
            };
        } else {
            videoSizeChangedListener = null;
        }
    }

    @Override
    public final void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public final void setSurface(Surface surface) {
        try {
            DRMAgentLogger.d(TAG, "Calling setSurface on the delegated player");
            if(surface != null) {
                exoPlayer.setVideoSurface(surface);
            } else {
                exoPlayer.clearVideoSurface();
            }
        } catch (Exception e) {
            DRMAgentLogger.d(TAG, "Error calling setSurfaceMethod on the delegated player: " + e.getMessage(), e);
            throw new DRMAgentException("Error while calling setSurfaceMethod on the delegated player",DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
        }
    }

    @Override
    public final void setVideoScalingMode(int scalingMode) {
        // The exception is created only to be logged. Every call fails with a DRMAgentException
        // using MEDIA_PLAYER_PREPARATION_ERROR.
        Exception exception = new UnsupportedOperationException("Not Supported");
        DRMAgentLogger.d(TAG, "Error calling setVideoScalingMode on the delegated player: " + exception.getMessage(), exception);
        throw new DRMAgentException("Error while calling setVideoScalingMode on the delegated player", DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
    }

    @Override
    public final void setVolume(float leftVolume, float rightVolume) {
        // The delegate takes a single volume. Equal channels such as (0.5, 0.5) are accepted,
        // while (1.0, 0.0) throws IllegalArgumentException.
        if (leftVolume != rightVolume) {
            throw new IllegalArgumentException("Different volumes left/rigth is not supported");
        }
        exoPlayer.setVolume(leftVolume);
    }

    @Override
    public final void setWakeMode(Context context, int mode) {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public final void start() throws IllegalStateException {
        // PLAYING is set before play-when-ready is turned on. Buffering or ready reports that
        // follow are then resolved against PLAYING.
        stateMachine.transition(PlayerState.PLAYING);
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public final void stop() throws IllegalStateException {
        DRMAgentLogger.v(TAG, "Invoking stop on the player");
        try {
            // The delegate is not stopped here; it only stops playing when ready. Exceptions,
            // including any from the state transition, are logged and swallowed. The logged
            // isPlaying value is false if the delegate reports play-when-ready as false.
            stateMachine.transition(PlayerState.STOPPED);
            exoPlayer.setPlayWhenReady(false);
            DRMAgentLogger.v(TAG, "Stop invoked on the player: playing? %s", (isPlaying() ? "yes" : "no"));
        } catch (Exception e) {
            DRMAgentLogger.d(TAG, "Error stopping player: " + e.getMessage(), e);
        }
    }

    @Override
    public final void setupClosedCaptionTrack(int trackIndex, boolean enabled) {
        if (enabled) {
            // Uses the same delegate calls as setSubtitleTrack, but takes the caller's index
            // directly and does not update the content's selected subtitle track.
            this.exoPlayer.setTrackIndex(2, trackIndex);
        } else {
            this.exoPlayer.clearSubtitleTrack(trackIndex);
        }
    }

    @Override
    public final void setVideoQualityLevelEvaluator(VideoQualityLevelEvaluator qualityLevelEvaluator) {
        this.exoPlayer.setQualityEvaluator(qualityLevelEvaluator);
    }

    @Override
    public final DRMContent.SubtitleTrack getSubtitleTrack() {
        return drmContent.getSubtitleTrack();
    }

    final void clearSeeking() {
        // Called from the seek-complete wrapper. It undoes the enabling of sideloaded subtitles
        // done in seekTo.
        drmContent.setSideloadedSubtitlesEnabled(false);
    }

    /**
     * Called from the delegate's subtitle listener on its thread. Each subtitle is posted to the
     * main thread and delivered only if a timed-text listener is still set when the runnable runs.
     */
    public final void dispatchSubtitle(final Subtitle subtitle) {
        if (timedTextListener != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (timedTextListener != null) {
                        timedTextListener.onSubtitle(ExoplayerMediaPlayer.this, subtitle);
                    }
                }
            });
        }
    }

    @Override
    public final DRMContent.AudioTrack getAudioTrack() {
        return drmContent.getAudioTrack();
    }

    @Override
    public final List<DRMContent.AudioTrack> getAudioTracks() {
        // The content's own track list is returned here even for HLS download-and-play, while
        // setAudioTrack looks up indices in the request's list in that case.
        return drmContent.getAudioTracks();
    }

    @Override
    public final List<DRMContent.SubtitleTrack> getSubtitleTracks() {
        return drmContent.getSubtitleTracks();
    }

    @Override
    public final List<DRMContent.VideoQualityLevel> getVideoQualityLevels() {
        return drmContent.getVideoQualityLevels();
    }

    @Override
    public final DRMContent.AudioQualityLevel getAudioQualityLevel() {
        return drmContent.getAudioQualityLevel();
    }
}
