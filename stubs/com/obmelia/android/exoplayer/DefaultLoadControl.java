/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer;

import com.obmelia.android.exoplayer.upstream.DefaultAllocator;

public final class DefaultLoadControl implements LoadControl {
    private final int maxBufferMs;

    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
            long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
        this.maxBufferMs = maxBufferMs;
    }

    @Override
    public long getMaxBufferMs() {
        return maxBufferMs;
    }
}
