/*
 * Builds an ExoplayerMediaPlayer session on its own handler thread and hands it back to the
 * calling thread. createPlayer starts a PlayerThread, whose onLooperPrepared runs on the new
 * thread. That method picks a player factory by content format, wraps it in an ExoPlayerDelegate
 * bound to the thread's looper, and wraps that in a session bound to the main looper. The caller
 * blocks on a latch until this work ends and rethrows any failure. It then sets the audio and
 * subtitle track indices and marks the session initialized. On failure the delegate is released,
 * or the bare thread is quit if no delegate exists.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.obmelia.android.exoplayer.VersionPlayer;
import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.dash.exoplayer.DashSource;
import com.obmelia.drmagent.v2.internal.dash.exoplayer.DashUtils;
import com.obmelia.drmagent.v2.internal.exoplayer.hls.HlsRendererBuilder;
import com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming.SmoothStreamingSource;
import com.obmelia.drmagent.v2.internal.exoplayer.sources.ProtectedMediaSource;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.nativeplayer.MediaPlayerHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.PlayerProperties;
import com.obmelia.drmagent.v2.internal.nativeplayer.PlayerProperties.ExoPlayerBuffer.ExoPlayerBufferKeys;
import com.obmelia.drmagent.v2.internal.nativeplayer.PlayerProperties.HlsBitrate.HlsBitrateKeys;
import com.obmelia.drmagent.v2.utils.AudioTrackHelper;

import java.util.concurrent.CountDownLatch;

/**
 * A helper class to create an instance of {@link ExoplayerMediaPlayer} class.
 */
public final class ExoplayerMediaPlayerHelper {

    /**
     * Create a new media player with the corresponding parameters for source and track
     *
     * @param context A context
     * @param content The content information
     * @return A new ExoplayerMediaPlayer instance
     */
    @SuppressWarnings("unchecked")
    public static ExoplayerMediaPlayer createPlayer(final Context context, final DRMContentImpl content) {

        // Declared outside the try so the catch blocks can clean up the thread; it stays null if
        // an exception comes before the thread is built.
        PlayerThread pt = null;
        try {
            DRMAgentLogger.d("ExoplayerMediaPlayerHelper", "Creating XO player instance: " + VersionPlayer.XO_PLAYER_VERSION);

            // Buffer bounds read from player properties; the second comes from the
            // minimalRebufferSize key and is passed on as maxBufferMs.
            int minBufferMs = PlayerProperties.getProperty(ExoPlayerBufferKeys.minimalBufferSize);
            int maxBufferMs = PlayerProperties.getProperty(ExoPlayerBufferKeys.minimalRebufferSize);

            // Has one count, which the player thread releases when its setup ends either way. The
            // one-slot array carries a setup failure out of the anonymous class, because captured
            // locals must be effectively final.
            final CountDownLatch latch = new CountDownLatch(1);
            final DRMAgentException[] failure = new DRMAgentException[1];

            // The main looper given here goes to the session, while the delegate later uses the
            // thread's own looper.
            pt = new PlayerThread("ExoPlayer/Inside", content, context, Looper.getMainLooper(), minBufferMs, maxBufferMs) {
                @Override
                protected final void onLooperPrepared() {
                    // The super call builds the player and session fields. The latch is released
                    // only after it returns, so the waiting caller finds both fields set, or the
                    // failure that it rethrows.
                    try {
                        super.onLooperPrepared();
                    } catch (DRMAgentException e) {
                        failure[0] = e;
                    } finally {
                        latch.countDown();
                    }
                }
            };
            // start() makes the thread run its looper, which calls onLooperPrepared on that thread
            // before it handles any messages.
            pt.start();

            // Blocks until setup has finished. The latch's happens-before guarantee makes the
            // player and session fields written on the other thread visible here. An interrupt
            // throws InterruptedException, which the generic catch wraps.
            latch.await();
            if (failure[0] != null) {
                throw failure[0];
            }

            ExoPlayerDelegate player = pt.getPlayer();

            // Select the audio track only if it is not the default one and differs from the first track
            if (content.getAudioTrack() != DRMContent.DEFAULT_AUDIO_TRACK) {
                // No index is set when the chosen track matches the first entry of the list. An
                // empty track list makes get(0) throw, and the generic catch below wraps that.
                if (!AudioTrackHelper.isSame(content.getAudioTrack(), content.getAudioTracks().get(0))) {
                    // Track type 1 is audio
                    if (content.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING &&
                            content.isDownloadAndPlay()) {
                        // HLS download-and-play content looks up the index in the download
                        // request's audio list rather than in the content's own list.
                        player.setTrackIndex(1, MediaPlayerHelper.indexOfAudioTrack(
                                content.getDownloadAndPlayRequest().mAudioTracks, content.getAudioTrack()));
                    } else {
                        player.setTrackIndex(1, MediaPlayerHelper.indexOfAudioTrack(
                                content.getAudioTracks(), content.getAudioTrack()));
                    }
                }
            }

            // Select the subtitle track only if one is set and no sideloaded subtitles are used
            if (content.getSubtitleTrack() != DRMContent.NO_SUBTITLE_TRACK) {
                if (!content.getSideloadedSubtitleManager().hasSideloadedSubtitleTracks()) {
                    // Track type 2 is subtitles
                    if (content.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING &&
                        content.isDownloadAndPlay()) {
                        // As for audio, HLS download-and-play looks up the index in the download
                        // request's subtitle list.
                        player.setTrackIndex(2, MediaPlayerHelper.indexOfSubtitleTrack(
                            content.getDownloadAndPlayRequest().mSubtitleTracks, content.getSubtitleTrack()));
                    } else {
                        player.setTrackIndex(2, MediaPlayerHelper.indexOfSubtitleTrack(
                            content.getSubtitleTracks(), content.getSubtitleTrack()));
                    }
                }
            }

            ExoplayerMediaPlayer mediaPlayerSession = pt.getSession();

            // Runs after track selection, on the calling thread rather than on the player thread.
            mediaPlayerSession.markInitialized();

            return mediaPlayerSession;
      } catch (DRMAgentException e) {
          // A DRMAgentException from setup or track selection is rethrown unchanged after cleanup.
          release(pt);
          throw e;
      } catch (Exception e) {
          // Any other exception, including an interrupt while waiting on the latch, is wrapped as
          // UNEXPECTED_CONTENT_ERROR after cleanup.
          release(pt);
          throw new DRMAgentException("Error while preparing player: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
      }
    }

    /**
     * Releases the player of a thread that failed to make a session; the delegate's release also
     * quits the thread.
     */
    private static void release(PlayerThread pt) {
        // pt is null when the failure came before the thread was built. The player is null when
        // setup failed before the delegate was created, and then the thread is quit directly so
        // its looper does not keep running.
        if (pt != null && pt.getPlayer() != null) {
            pt.getPlayer().release();
        } else if (pt != null) {
            pt.quit();
        }
    }

    /**
     * Handler thread whose looper hosts the player. onLooperPrepared runs on it and fills the
     * player and session fields, which stay null until then or if setup throws.
     */
    public static class PlayerThread extends HandlerThread {
        /**
         * The looper passed in, given only to the session; the delegate gets this thread's own
         * looper instead.
         */
        private Looper looper;
        private Context context;
        /**
         * Written on this thread during setup and read by other threads through getPlayer; the
         * bandwidth listeners also read it whenever a sample arrives.
         */
        private ExoPlayerDelegate player;
        private DRMContentImpl content;
        private ExoplayerMediaPlayer session;
        private int minBufferMs;
        private int maxBufferMs;

        /**
         * Only stores its arguments; all building waits until start() runs the looper.
         */
        public PlayerThread(String name, DRMContentImpl content, Context context, Looper looper, int minBufferMs, int maxBufferMs) {
            super(name);
            this.content = content;
            this.context = context;
            this.looper = looper;
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
        }

        @Override
        protected void onLooperPrepared() {
            try {
                Looper nl = getLooper();
                DefaultBandwidthMeter handlerBandwidthSampler;

                ExoPlayerDelegate.PlayerFactory playerFactory;

                if (content.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING &&
                    PlayerProperties.getProperty(HlsBitrateKeys.forceInitialValue)) {

                    // These bitrate settings are read but not applied to the bandwidth meter
                    long forcedInitialValueBPS = 0;
                    if (PlayerProperties.hasProperty(HlsBitrateKeys.initialForcedValue)) {
                        forcedInitialValueBPS = PlayerProperties.getProperty(HlsBitrateKeys.initialForcedValue);
                    } else if (content.getVideoQualityLevels().size() == 1) {
                        forcedInitialValueBPS = content.getVideoQualityLevels().get(0).mBitRate;
                    } else if (!content.getVideoQualityLevels().isEmpty()) {
                        // Use an average of all video bitrates
                        int bitrateSum = 0;
                        for (DRMContent.VideoQualityLevel videoQualityLevel : content.getVideoQualityLevels()) {
                            bitrateSum += videoQualityLevel.mBitRate;
                        }
                        // The sum is divided as an int before Math.round, so the fraction is
                        // already dropped: levels of 1000 and 1501 give 2501 / 2 = 1250.
                        forcedInitialValueBPS = Math.round(bitrateSum / content.getVideoQualityLevels().size());

                    }

                    long lowerValueThresholdBPS =
                            PlayerProperties.getProperty(HlsBitrateKeys.lowerValueThreshold);

                    int expectedNumberOfSamples = PlayerProperties.getProperty(HlsBitrateKeys.numSamplesThreshold);

                    // The listener reads the player field when a sample arrives, not when it is
                    // created, so it reaches the delegate assigned further down.
                    handlerBandwidthSampler = new DefaultBandwidthMeter(new Handler(nl),
                        new BandwidthMeter.EventListener() {
                            @Override
                            public final void onBandwidthSample(final int elapsed, final long bytes, final long bitrateEstimate) {
                                player.onBandwidthSample(elapsed, bytes, bitrateEstimate);
                            }
                        });
                } else {
                    handlerBandwidthSampler =
                            new DefaultBandwidthMeter(new Handler(nl), new BandwidthMeter.EventListener() {
                                @Override
                                public final void onBandwidthSample(final int elapsed, final long bytes,
                                                                    final long bitrateEstimate) {
                                    player.onBandwidthSample(elapsed, bytes, bitrateEstimate);
                                }
                            });
                }

                // Smooth Streaming, HLS and DASH each get a data source factory and share this
                // meter; PIFF and MP4 both use ProtectedMediaSource with neither.
                switch (content.getDRMContentFormat()) {
                    case SMOOTH_STREAMING:
                        playerFactory = new SmoothStreamingSource(
                                context, content,
                                // The data source factory
                            new SmoothDataSourceFactory(content, handlerBandwidthSampler),
                            handlerBandwidthSampler); // The bandwidth meter

                        break;
                    case HTTP_LIVE_STREAMING:
                        playerFactory = new HlsRendererBuilder(
                            context,
                            content,
                            new HlsDataSourceFactory(content, handlerBandwidthSampler),
                            handlerBandwidthSampler);
                        break;
                    case MPEG_DASH:
                        playerFactory = new DashSource(
                                context, content,
                                DashUtils.createDataSourceFactory(content, handlerBandwidthSampler),
                                handlerBandwidthSampler);
                        break;
                    case PIFF:
                        playerFactory = new ProtectedMediaSource(context, content);
                        break;
                    case MP4:
                        playerFactory = new ProtectedMediaSource(context, content);
                        break;
                    default:
                        // The catch below wraps this as well, so callers see
                        // UNEXPECTED_CONTENT_ERROR with this NOT_SUPPORTED exception as its cause.
                        throw new DRMAgentException(
                                "Unhandled DRM content format: " + content.getDRMContentFormat(),
                                DRMError.NOT_SUPPORTED
                        );
                }

                // Built before the session that wraps it. If the session constructor throws, the
                // delegate already exists, and createPlayer's cleanup releases it.
                player = new ExoPlayerDelegate(content, getLooper(), playerFactory, minBufferMs, maxBufferMs, this);
                // The session is bound to the looper given to the constructor, which is the main
                // looper when createPlayer builds the thread.
                session = new ExoplayerMediaPlayer(content, looper, player);
            } catch (Exception e) {

                // Every failure is wrapped, DRMAgentException included. createPlayer rethrows it
                // on the thread that called it.
                throw new DRMAgentException(
                        "Error while preparing player: " + e.getMessage(),
                        DRMError.UNEXPECTED_CONTENT_ERROR, e);
            }
        }

        /**
         * Null before setup finishes or when setup threw; createPlayer reads it only after the
         * latch is released.
         */
        public final ExoplayerMediaPlayer getSession() {
            return session;
        }

        public final ExoPlayerDelegate getPlayer() {
            return player;
        }
    }


}
