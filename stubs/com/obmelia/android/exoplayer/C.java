/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int TRACK_TYPE_METADATA = 4;
    public static final int MSG_SET_SURFACE = 1;
    public static final int MSG_SET_VOLUME = 2;

    private C() {
    }
}
