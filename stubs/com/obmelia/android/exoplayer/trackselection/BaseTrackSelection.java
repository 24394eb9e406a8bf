/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.trackselection;

import android.os.SystemClock;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.source.chunk.MediaChunk;

import java.util.Arrays;
import java.util.List;

/** Tracks of one group, highest bitrate first, each of which can be blacklisted for a while. */
public abstract class BaseTrackSelection implements TrackSelection {
    protected final TrackGroup group;
    protected final int length;
    private final int[] tracks;
    private final long[] blacklistUntilTimes;

    public BaseTrackSelection(TrackGroup group, int... tracks) {
        this.group = group;
        // An empty track array is accepted here, whereas ExoPlayer's BaseTrackSelection fails an
        // assertion on one.
        this.length = tracks.length;
        Integer[] sorted = new Integer[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            sorted[i] = tracks[i];
        }
        final TrackGroup byBitrate = group;
        Arrays.sort(sorted, (a, b) -> byBitrate.getFormat(b).bitrate - byBitrate.getFormat(a).bitrate);
        this.tracks = new int[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            this.tracks[i] = sorted[i];
        }
        blacklistUntilTimes = new long[tracks.length];
    }

    @Override
    public final int length() {
        return length;
    }

    @Override
    public final Format getFormat(int index) {
        return group.getFormat(tracks[index]);
    }

    @Override
    public final int getIndexInTrackGroup(int index) {
        return tracks[index];
    }

    @Override
    public final int indexOf(Format format) {
        for (int i = 0; i < length; i++) {
            if (getFormat(i) == format) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final Format getSelectedFormat() {
        return getFormat(getSelectedIndex());
    }

    @Override
    public void updateSelectedTrack(long bufferedDurationUs) {
    }

    @Override
    public int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
        return queue.size();
    }

    /** Refuses when it would leave no track usable. */
    @Override
    public final boolean blacklist(int index, long blacklistDurationMs) {
        long nowMs = SystemClock.elapsedRealtime();
        boolean canBlacklist = false;
        for (int i = 0; i < length && !canBlacklist; i++) {
            canBlacklist = i != index && !isBlacklisted(i, nowMs);
        }
        if (canBlacklist) {
            blacklistUntilTimes[index] = Math.max(blacklistUntilTimes[index], nowMs + blacklistDurationMs);
        }
        return canBlacklist;
    }

    protected final boolean isBlacklisted(int index, long nowMs) {
        return blacklistUntilTimes[index] > nowMs;
    }
}
