/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer;

import com.obmelia.android.exoplayer.source.MediaSource;

/**
 * Player API whose prepare takes the renderers along with the source, unlike ExoPlayer 2.0.x,
 * where prepare takes only the source and ExoPlayerFactory.newInstance takes the renderers.
 */
public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();
    }

    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    final class ExoPlayerMessage {
        public final ExoPlayerComponent target;
        public final int messageType;
        public final Object message;

        public ExoPlayerMessage(ExoPlayerComponent target, int messageType, Object message) {
            this.target = target;
            this.messageType = messageType;
            this.message = message;
        }
    }

    void addListener(EventListener listener);

    /** The fork's prepare: the renderers come with the source. */
    void prepare(Renderer[] renderers, MediaSource mediaSource);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void seekTo(long positionMs);

    void stop();

    void release();

    void sendMessages(ExoPlayerMessage... messages);

    void blockingSendMessages(ExoPlayerMessage... messages);

    long getCurrentPosition();

    long getDuration();

    int getBufferedPercentage();
}
