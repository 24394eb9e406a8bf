/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;
import com.obmelia.android.exoplayer.mediacodec.MediaCodecRenderer;
import com.obmelia.android.exoplayer.mediacodec.MediaCodecSelector;

/**
 * The video renderer: when enabled it reports itself enabled and the input format (the first of the
 * selection, the highest bitrate); once it has a surface it reports the video size and a first frame, and
 * the same surface set again gets the size reported again.
 */
public class MediaCodecVideoRenderer extends MediaCodecRenderer {
    private final Handler eventHandler;
    private final VideoRendererEventListener eventListener;
    private Surface surface;
    private boolean renderedFirstFrame;
    private Format[] formats;

    /**
     * Context, allowedJoiningTimeMs and maxDroppedFramesToNotify go unused, and
     * onVideoDecoderInitialized and onDroppedFrames, which ExoPlayer's renderer reports, are never
     * called here.
     */
    public MediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs,
            DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
        super(C.TRACK_TYPE_VIDEO, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected void onEnabled(final Format[] formats, Looper playbackLooper) throws ExoPlaybackException {
        super.onEnabled(formats, playbackLooper);
        renderedFirstFrame = false;
        post(new Runnable() {
            @Override
            public void run() {
                eventListener.onVideoEnabled(decoderCounters);
                eventListener.onVideoInputFormatChanged(formats[0]);
            }
        });
        this.formats = formats;
        maybeRenderFirstFrame();
    }

    @Override
    protected void onDisabled() {
        super.onDisabled();
        post(new Runnable() {
            @Override
            public void run() {
                eventListener.onVideoDisabled(decoderCounters);
            }
        });
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == C.MSG_SET_SURFACE) {
            if (surface != message) {
                renderedFirstFrame = false;
            } else if (renderedFirstFrame) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        reportSize();
                    }
                });
            }
            surface = (Surface) message;
            maybeRenderFirstFrame();
        }
    }

    private void maybeRenderFirstFrame() {
        if (isEnabled() && surface != null && !renderedFirstFrame) {
            renderedFirstFrame = true;
            final Surface rendered = surface;
            post(new Runnable() {
                @Override
                public void run() {
                    reportSize();
                    eventListener.onRenderedFirstFrame(rendered);
                }
            });
        }
    }

    private void reportSize() {
        if (formats[0].width > 0 && formats[0].height > 0) {
            // Rotation and pixel ratio are fixed at 0 and 1 and the size comes from the first
            // format, where ExoPlayer reports the decoder's output size and the format's own
            // rotation and ratio.
            eventListener.onVideoSizeChanged(formats[0].width, formats[0].height, 0, 1f);
        }
    }

    private void post(Runnable event) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(event);
        }
    }
}
