/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer;

import android.os.Looper;

public interface Renderer extends ExoPlayer.ExoPlayerComponent {
    int getTrackType();

    void setIndex(int index);

    /** Takes the formats of the tracks selected for this renderer. */
    void enable(Format[] formats, Looper playbackLooper) throws ExoPlaybackException;

    void disable();
}
