/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Estimates the bitrate from the transfers it is told of: all bytes over all transfer time, with
 * a sample reported at the end of each transfer.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
    private final Handler eventHandler;
    private final EventListener eventListener;
    private int streamCount;
    private long sampleStartTimeMs;
    private long sampleBytesTransferred;
    private long totalBytes;
    private long totalElapsedMs;
    private long bitrateEstimate = NO_ESTIMATE;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
        if (streamCount++ == 0) {
            sampleStartTimeMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public synchronized void onBytesTransferred(Object source, int bytes) {
        sampleBytesTransferred += bytes;
    }

    @Override
    public synchronized void onTransferEnd(Object source) {
        if (streamCount <= 0) {
            return;
        }
        final int elapsedMs = (int) (SystemClock.elapsedRealtime() - sampleStartTimeMs);
        final long bytes = sampleBytesTransferred;
        if (elapsedMs > 0 && bytes > 0) {
            totalBytes += bytes;
            totalElapsedMs += elapsedMs;
            bitrateEstimate = totalBytes * 8000 / totalElapsedMs;
            final long bitrate = bitrateEstimate;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
                    }
                });
            }
        }
        if (--streamCount > 0) {
            sampleStartTimeMs = SystemClock.elapsedRealtime();
        }
        sampleBytesTransferred = 0;
    }
}
