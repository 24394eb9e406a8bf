/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.mediacodec;

import android.media.MediaCodec;
import android.os.Looper;

import com.obmelia.android.exoplayer.BaseRenderer;
import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.decoder.DecoderCounters;
import com.obmelia.android.exoplayer.drm.DrmSession;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;

import java.nio.ByteBuffer;

/**
 * A renderer that would feed a MediaCodec. The stand-in creates no codec: when enabled with
 * protected formats it opens the DRM session and fails if the session reports an error.
 */
public abstract class MediaCodecRenderer extends BaseRenderer {

    /** The fork's hook through which the agent queues codec input. */
    public interface MediaCodecFacade {
        void mediaCodecCreated(MediaCodec codec);

        ByteBuffer[] getInputBuffers();

        void queueSecureInputBuffer(int inputIndex, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs,
                int decoderFlags);

        void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);
    }

    protected final DecoderCounters decoderCounters = new DecoderCounters();
    private final DrmSessionManager drmSessionManager;
    private MediaCodecFacade mediaCodecFacade;
    private DrmSession drmSession;

    public MediaCodecRenderer(int trackType, MediaCodecSelector mediaCodecSelector, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys) {
        super(trackType);
        this.drmSessionManager = drmSessionManager;
    }

    public void setMediaCodecFacade(MediaCodecFacade mediaCodecFacade) {
        this.mediaCodecFacade = mediaCodecFacade;
    }

    @Override
    protected void onEnabled(Format[] formats, Looper playbackLooper) throws ExoPlaybackException {
        if (drmSessionManager != null && formats[0].drmInitData != null) {
            drmSession = drmSessionManager.acquireSession(playbackLooper, formats[0].drmInitData);
            if (drmSession.getState() == DrmSession.STATE_ERROR) {
                Exception error = drmSession.getError();
                throw ExoPlaybackException.createForRenderer(error != null ? error
                        : new IllegalStateException("DRM session error"), getIndex());
            }
        }
    }

    @Override
    protected void onDisabled() {
        if (drmSession != null) {
            drmSessionManager.releaseSession(drmSession);
            drmSession = null;
        }
    }
}
