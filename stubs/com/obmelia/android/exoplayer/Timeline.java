/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer;

/** The one window of a loaded source: its duration (C.TIME_UNSET while unknown) and whether it is live. */
public final class Timeline {
    public final long durationUs;
    public final boolean isDynamic;

    public Timeline(long durationUs, boolean isDynamic) {
        this.durationUs = durationUs;
        this.isDynamic = isDynamic;
    }
}
