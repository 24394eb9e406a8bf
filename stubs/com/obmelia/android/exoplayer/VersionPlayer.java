/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer;

public final class VersionPlayer {
    public static final String XO_PLAYER_VERSION = "2.0.x-stand-in";

    private VersionPlayer() {
    }
}
