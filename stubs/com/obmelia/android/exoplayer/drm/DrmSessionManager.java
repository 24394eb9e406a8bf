/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.drm;

import android.os.Looper;

/** The fork's non-generic session manager. */
public interface DrmSessionManager {
    DrmSession acquireSession(Looper playbackLooper, DrmInitData drmInitData);

    void releaseSession(DrmSession drmSession);
}
