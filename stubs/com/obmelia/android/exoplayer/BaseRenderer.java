/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer;

import android.os.Looper;

public abstract class BaseRenderer implements Renderer {
    private final int trackType;
    private int index;
    private Format[] formats;

    public BaseRenderer(int trackType) {
        this.trackType = trackType;
    }

    @Override
    public final int getTrackType() {
        return trackType;
    }

    @Override
    public final void setIndex(int index) {
        this.index = index;
    }

    protected final int getIndex() {
        return index;
    }

    @Override
    public final void enable(Format[] formats, Looper playbackLooper) throws ExoPlaybackException {
        // Enabling an enabled renderer first disables it here, whereas ExoPlayer's BaseRenderer
        // fails its state check instead.
        disable();
        this.formats = formats;
        onEnabled(formats, playbackLooper);
    }

    @Override
    public final void disable() {
        if (formats != null) {
            formats = null;
            onDisabled();
        }
    }

    protected final boolean isEnabled() {
        return formats != null;
    }

    protected void onEnabled(Format[] formats, Looper playbackLooper) throws ExoPlaybackException {
    }

    protected void onDisabled() {
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
