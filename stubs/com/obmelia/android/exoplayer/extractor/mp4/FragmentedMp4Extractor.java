/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.extractor.mp4;

import com.obmelia.android.exoplayer.drm.DrmInitData;
import com.obmelia.android.exoplayer.extractor.Extractor;

/** Keeps the track it is given; the stand-in extracts no samples. */
public final class FragmentedMp4Extractor implements Extractor {
    private final int flags;
    private final Track sideloadedTrack;

    public FragmentedMp4Extractor(int flags, Track sideloadedTrack, DrmInitData sideloadedDrmInitData) {
        this.flags = flags;
        this.sideloadedTrack = sideloadedTrack;
    }
}
