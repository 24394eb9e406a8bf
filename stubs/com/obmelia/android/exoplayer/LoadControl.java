/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer;

public interface LoadControl {
    /** How far ahead of the playback position the media counts as buffered. */
    long getMaxBufferMs();
}
