/*
 * Plays Smooth Streaming content whose media manifest wraps a ClientManifest. prepareSource builds
 * an SsManifest up front for VoD, or leaves it null for live. It installs a parser that re-reads
 * the shared ClientManifest from each downloaded manifest, tells the application through its
 * listener, and rebuilds the SsManifest with the same selected levels. It then sets up the DRM
 * session, renderers and codec facades, and hands an SsMediaSource to the player delegate.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.obmelia.android.exoplayer.ParserException;
import com.obmelia.android.exoplayer.source.smoothstreaming.DefaultSsChunkSource;
import com.obmelia.android.exoplayer.source.smoothstreaming.SsMediaSource;
import com.obmelia.android.exoplayer.source.smoothstreaming.manifest.SsManifest;
import com.obmelia.android.exoplayer.source.smoothstreaming.manifest.SsManifestParser;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DefaultDataSourceFactory;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.MediaManifest;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.BasePlayerSource;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoPlayerDelegate;
import com.obmelia.drmagent.v2.internal.exoplayer.FrameworkDrmSession;
import com.obmelia.drmagent.v2.internal.exoplayer.MediaCodecFacadeImpl;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.media.ManifestWrapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.manifest.ClientManifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.manifest.ManifestUpdatable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Implements {@link ExoPlayerDelegate.PlayerFactory} for Smooth Streaming sources.
 */
public final class SmoothStreamingSource extends BasePlayerSource implements ExoPlayerDelegate.PlayerFactory {

    /**
     * Each parse refreshes this one object in place, so every later build reads the latest
     * manifest data.
     */
    private ClientManifest clientManifest;

    public SmoothStreamingSource(
            final Context context,
            final DRMContentImpl content,
            final DataSource.Factory dataSourceFactory,
            final DefaultBandwidthMeter bandwidthMeter) {

        super(content, dataSourceFactory, context);

        // The casts require the media manifest to be a ManifestWrapper around a ClientManifest;
        // otherwise they throw ClassCastException.
        clientManifest = (ClientManifest) ((ManifestWrapper) content.getMediaManifest()).getWrapped();
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    protected DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Requests go through the injected dataSourceFactory, with the bandwidth meter passed as
        // transfer listener.
        return new DefaultDataSourceFactory(context, bandwidthMeter, dataSourceFactory);
    }

    @Override
    protected void prepareSource() {
        final List<DRMContent.VideoQualityLevel> selectedQualities = content.getSelectedVideoQualityLevels();
        // Playback counts as audio-only if the manifest says so, or if exactly one level is
        // selected and it equals AUDIO_ONLY_VIDEO_QUALITY_LEVEL. The flag goes to
        // prepareRenderers.
        final boolean audioOnly = clientManifest.isAudioOnly() ||
                selectedQualities.size() == 1 && selectedQualities.get(0).equals(DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL);

        final SsManifest manifest;
        if (content.isLive()) {
            // Live: no manifest up front, SsMediaSource loads it with the parser below.
            manifest = null;
        } else {
            // VoD: Build a manifest that will be immediately available.
            manifest = SmoothManifestBuilder.buildManifest(true, clientManifest, selectedQualities);
        }

        // create a parser that refreshes the client manifest, notifies the application's listener and
        // builds the manifest with the selected video quality levels.
        final SsManifestParser parser = new SsManifestParser() {
            @Override
            public SsManifest parse(Uri uri, InputStream inputStream) throws IOException {
                // The media manifest is updated here on the parsing thread; only the listener call
                // is posted to the main looper.
                try {
                    clientManifest.parseFrom(inputStream);
                    final MediaManifest.MediaManifestUpdateListener listener = content.getManifestUpdateListener();
                    // Without a listener the media manifest object is left as it is; only the
                    // ClientManifest and the returned SsManifest change.
                    if (listener != null) {
                        // update the media manifest and notify the application on the main thread.
                        ((ManifestUpdatable) content.getMediaManifest()).updateManifest(clientManifest);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onMediaManifestUpdate(content, content.getMediaManifest());
                            }
                        });
                    }
                    return SmoothManifestBuilder.buildManifest(true, clientManifest, selectedQualities);

                } catch (final Exception e) {
                    // Any failure, including IOException from parseFrom or an error while
                    // building, is logged and wrapped, so callers see only ParserException.
                    DRMAgentLogger.e(SsManifestParser.class.getSimpleName(), "Error while parsing: " + e.getMessage(), e);
                    // rethrown as a ParserException for ExoPlayer
                    throw new ParserException(e.getMessage(), e);
                }
            }
        };

        // The DRM session is assigned before configureRenderers runs.
        if (content.isProtected()) {
            drmSession = new FrameworkDrmSession(content) ;
        }

        configureRenderers(true);

        // The facade is skipped only when a license handler exists and the scheme is PlayReady.
        // The audio renderer below uses the same test.
        if (!(content.getLicenseHandler() != null && content.getDRMScheme() == DRMScheme.PLAYREADY)) {
            // Pass the MediaCodec facade to the renderers.
            videoRenderer.setMediaCodecFacade(new MediaCodecFacadeImpl(content));
        }

        audioRenderer.setAudioSessionId(sessionSettings.getAudioSessionId());
        audioRenderer.setAuxEffectId(sessionSettings.getAuxEffectId());

        if (!(content.getLicenseHandler() != null && content.getDRMScheme() == DRMScheme.PLAYREADY)) {
            audioRenderer.setMediaCodecFacade(new MediaCodecFacadeImpl(content));
        }

        // create the source
        final SsMediaSource source = new SsMediaSource(Uri.parse(content.getOriginalContentURI().toString()),
                createSourceFactory(false), new DefaultSsChunkSource.Factory(createSourceFactory(true)), handler, sessionSettings);

        // use our own parser that will notify the application if necessary plus use the selected video quality levels.
        source.setManifestParser(parser);

        // pass the manifest obtained from the client manifest. Can be null for live.
        source.setManifest(manifest);

        // Runs last, after the parser and the manifest have been set on the source.
        playerDelegate.prepareRenderers(renderers, source, audioOnly);
    }
}
