/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.source.chunk;

import com.obmelia.android.exoplayer.trackselection.TrackSelection;
import com.obmelia.android.exoplayer.upstream.HttpDataSource;

public final class ChunkedTrackBlacklistUtil {
    public static final long DEFAULT_TRACK_BLACKLIST_MS = 60000;

    private ChunkedTrackBlacklistUtil() {
    }

    /** A track whose chunk is gone (HTTP 404 or 410) is blacklisted for a minute, unless it is the last one usable. */
    public static boolean maybeBlacklistTrack(TrackSelection trackSelection, int trackSelectionIndex, Exception e) {
        if (e instanceof HttpDataSource.InvalidResponseCodeException) {
            int responseCode = ((HttpDataSource.InvalidResponseCodeException) e).responseCode;
            if (responseCode == 404 || responseCode == 410) {
                return trackSelection.blacklist(trackSelectionIndex, DEFAULT_TRACK_BLACKLIST_MS);
            }
        }
        return false;
    }
}
