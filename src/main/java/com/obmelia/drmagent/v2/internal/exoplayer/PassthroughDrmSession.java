/*
 * Acts as both the DRM session manager and its single session, for content that needs no
 * decryption. acquireSession returns this same instance, and releaseSession does nothing. The
 * session reports keys as already present, supplies no media crypto, asks for no secure decoder
 * and has no error.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.os.Looper;

import com.obmelia.android.exoplayer.drm.DrmInitData;
import com.obmelia.android.exoplayer.drm.DrmSession;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;
import com.obmelia.android.exoplayer.drm.ExoMediaCrypto;

public final class PassthroughDrmSession implements DrmSession, DrmSessionManager {

    @Override
    public final ExoMediaCrypto getMediaCrypto() {
        return null;
    }

    @Override
    public final DrmSession acquireSession(Looper playbackLooper, DrmInitData drmInitData) {
        return this;
    }

    @Override
    public final void releaseSession(DrmSession session) {
        // No-op
    }

    @Override
    public final int getState() {
        // Reports keys as available from the start, without any key request being made.
        return DrmSession.STATE_OPENED_WITH_KEYS;
    }

    @Override
    public final boolean requiresSecureDecoderComponent(String mimeType) {
        return false;
    }

    @Override
    public final Exception getError() {
        return null;
    }
}
