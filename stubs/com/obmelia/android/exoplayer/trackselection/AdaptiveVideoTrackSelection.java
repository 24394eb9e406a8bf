/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.trackselection;

import android.os.SystemClock;

import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.upstream.BandwidthMeter;

/**
 * Selects the highest bitrate that fits three quarters of the bandwidth estimate (800 kbit/s
 * while there is none), among the tracks not blacklisted.
 */
public class AdaptiveVideoTrackSelection extends BaseTrackSelection {
    private static final long INITIAL_BITRATE_ESTIMATE = 800000;
    private static final float BANDWIDTH_FRACTION = 0.75f;

    public static class Factory implements TrackSelection.Factory {
        private final BandwidthMeter bandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }

        @Override
        public AdaptiveVideoTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new AdaptiveVideoTrackSelection(group, tracks, bandwidthMeter);
        }
    }

    private final BandwidthMeter bandwidthMeter;
    private int selectedIndex;
    private int reason;

    public AdaptiveVideoTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter) {
        super(group, tracks);
        this.bandwidthMeter = bandwidthMeter;
        selectedIndex = determineIdealSelectedIndex(SystemClock.elapsedRealtime());
        reason = SELECTION_REASON_INITIAL;
    }

    /**
     * The buffered duration is ignored, so the selection switches as soon as the estimate moves.
     * ExoPlayer's version holds back a rise while the buffer is short and a drop while it is long,
     * and it overrides evaluateQueueSize to discard queued chunks, which this class leaves at
     * queue.size().
     */
    @Override
    public void updateSelectedTrack(long bufferedDurationUs) {
        int ideal = determineIdealSelectedIndex(SystemClock.elapsedRealtime());
        if (ideal != selectedIndex) {
            selectedIndex = ideal;
            reason = SELECTION_REASON_ADAPTIVE;
        }
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getSelectionReason() {
        return reason;
    }

    @Override
    public Object getSelectionData() {
        return null;
    }

    private int determineIdealSelectedIndex(long nowMs) {
        long estimate = bandwidthMeter == null ? BandwidthMeter.NO_ESTIMATE : bandwidthMeter.getBitrateEstimate();
        long effective = estimate == BandwidthMeter.NO_ESTIMATE ? INITIAL_BITRATE_ESTIMATE
                : (long) (estimate * BANDWIDTH_FRACTION);
        int lowest = 0;
        for (int i = 0; i < length; i++) {
            if (!isBlacklisted(i, nowMs)) {
                if (getFormat(i).bitrate <= effective) {
                    return i;
                }
                lowest = i;
            }
        }
        return lowest;
    }
}
