/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.trackselection;

/** One selection per renderer (null where the renderer plays nothing), with the selector's info. */
public final class TrackSelections<T> {
    public final T info;
    public final int length;
    private final TrackSelection[] trackSelections;

    public TrackSelections(T info, TrackSelection... trackSelections) {
        this.info = info;
        this.trackSelections = trackSelections;
        this.length = trackSelections.length;
    }

    public TrackSelection get(int index) {
        return trackSelections[index];
    }
}
