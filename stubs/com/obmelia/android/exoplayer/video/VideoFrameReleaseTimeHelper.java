/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.video;

/** No frames are released by the stand-in, so the fork's logging switch is only kept. */
public final class VideoFrameReleaseTimeHelper {
    private static volatile boolean loggingEnabled;

    private VideoFrameReleaseTimeHelper() {
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }
}
