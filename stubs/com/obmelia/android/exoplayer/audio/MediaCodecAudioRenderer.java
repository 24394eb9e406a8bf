/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.audio;

import android.os.Handler;
import android.os.Looper;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;
import com.obmelia.android.exoplayer.mediacodec.MediaCodecRenderer;
import com.obmelia.android.exoplayer.mediacodec.MediaCodecSelector;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio renderer: when enabled it reports itself enabled, its input format and its audio
 * session (the one set, else a new one). It keeps the volume and aux effect it is sent.
 */
public class MediaCodecAudioRenderer extends MediaCodecRenderer {
    private static final AtomicInteger lastSessionId = new AtomicInteger();

    private final Handler eventHandler;
    private final AudioRendererEventListener eventListener;
    private int audioSessionId;
    private int auxEffectId;
    private float volume = 1f;
    private float auxEffectSendLevel;

    public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, AudioRendererEventListener eventListener,
            AudioCapabilities audioCapabilities, int streamType) {
        super(C.TRACK_TYPE_AUDIO, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /** The fork's hook: the audio session to play into (0: a new one). */
    public void setAudioSessionId(int audioSessionId) {
        this.audioSessionId = audioSessionId;
    }

    /** The fork's hook: the auxiliary effect to attach. */
    public void setAuxEffectId(int auxEffectId) {
        this.auxEffectId = auxEffectId;
    }

    @Override
    protected void onEnabled(final Format[] formats, Looper playbackLooper) throws ExoPlaybackException {
        super.onEnabled(formats, playbackLooper);
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onAudioEnabled(decoderCounters);
                    eventListener.onAudioInputFormatChanged(formats[0]);
                }
            });
        }
        if (audioSessionId == 0) {
            audioSessionId = lastSessionId.incrementAndGet();
        }
        onAudioSessionId(audioSessionId);
    }

    /** Called with the audio session the output plays into. */
    protected void onAudioSessionId(final int audioSessionId) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onAudioSessionId(audioSessionId);
                }
            });
        }
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == C.MSG_SET_VOLUME) {
            volume = (Float) message;
        } else if (messageType == 5) {
            auxEffectSendLevel = (Float) message;
        }
    }
}
