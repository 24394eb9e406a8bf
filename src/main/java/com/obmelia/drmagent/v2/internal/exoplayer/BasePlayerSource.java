package com.obmelia.drmagent.v2.internal.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obmelia.android.exoplayer.Renderer;
import com.obmelia.android.exoplayer.audio.AudioCapabilities;
import com.obmelia.android.exoplayer.drm.DrmInitData;
import com.obmelia.android.exoplayer.drm.DrmSession;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;
import com.obmelia.android.exoplayer.mediacodec.MediaCodecSelector;
import com.obmelia.android.exoplayer.metadata.MetadataRenderer;
import com.obmelia.android.exoplayer.source.MediaSource;
import com.obmelia.android.exoplayer.text.TextRenderer;
import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.android.exoplayer.video.MediaCodecVideoRenderer;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;

/**
 * The common part of the per-format sources: keeps the content, the upstream factory and the
 * bandwidth meter, builds the renderers (video, audio, text, metadata, in the order the delegate
 * indexes them) and hands the prepared source to the delegate's preparer.
 */
public abstract class BasePlayerSource implements ExoPlayerDelegate.PlayerFactory {

    /** Hands the renderers and the source to the delegate through its (cancellable) preparer. */
    protected static final class PlayerDelegate {
        private final ExoPlayerDelegate.SourcePreparer preparer;

        PlayerDelegate(ExoPlayerDelegate.SourcePreparer preparer) {
            this.preparer = preparer;
        }

        public void prepareRenderers(Renderer[] renderers, MediaSource source, boolean useSecureDecoders) {
            preparer.onSourcePrepared(renderers, source, useSecureDecoders);
        }
    }

    public final DRMContentImpl content;
    protected final Context context;
    protected final DataSource.Factory dataSourceFactory;
    protected DefaultBandwidthMeter bandwidthMeter;
    protected Handler handler;
    /** The delegate: the sources' event listener, error thrower and audio session settings. */
    public ExoPlayerDelegate sessionSettings;
    protected PlayerDelegate playerDelegate;
    protected DrmSession drmSession;
    protected Renderer[] renderers;
    protected MediaCodecVideoRenderer videoRenderer;
    protected SessionAwareAudioRenderer audioRenderer;

    protected BasePlayerSource(DRMContentImpl content, DataSource.Factory dataSourceFactory, Context context) {
        this.content = content;
        this.dataSourceFactory = dataSourceFactory;
        this.context = context;
    }

    /** The factory for media data, counting into the given meter (null: not counted). */
    protected abstract DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter);

    /** Builds the renderers and the source and hands them to {@link #playerDelegate}. */
    protected abstract void prepareSource();

    protected final DataSource.Factory createSourceFactory(boolean useBandwidthMeter) {
        return createDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    /** Builds the four renderers; with useDrmSession they decrypt through {@link #drmSession}. */
    protected final void configureRenderers(boolean useDrmSession) {
        DrmSessionManager drmSessionManager = null;
        if (useDrmSession && drmSession != null) {
            drmSessionManager = new DrmSessionManager() {
                @Override
                public DrmSession acquireSession(Looper playbackLooper, DrmInitData drmInitData) {
                    return drmSession;
                }

                @Override
                public void releaseSession(DrmSession session) {
                }
            };
        }
        videoRenderer = new MediaCodecVideoRenderer(context, MediaCodecSelector.DEFAULT, 5000, drmSessionManager,
                false, handler, sessionSettings, 50);
        audioRenderer = new SessionAwareAudioRenderer(drmSessionManager, handler, sessionSettings,
                AudioCapabilities.getCapabilities(context));
        renderers = new Renderer[] {videoRenderer, audioRenderer,
                new TextRenderer(sessionSettings, handler.getLooper()),
                new MetadataRenderer(sessionSettings, handler.getLooper())};
    }

    @Override
    public BandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }

    @Override
    public void preparePlayer(ExoPlayerDelegate player, ExoPlayerDelegate.SourcePreparer preparer) {
        sessionSettings = player;
        handler = player.getPlaybackHandler();
        playerDelegate = new PlayerDelegate(preparer);
        prepareSource();
    }
}
