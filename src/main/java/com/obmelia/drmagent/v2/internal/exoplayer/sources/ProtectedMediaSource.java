/*
 * Plays either a plain MP4 file or content described by an MP4Manifest. For the MP4 format,
 * prepareSource uses an ExtractorMediaSource over an HTTP data source. Otherwise it converts the
 * MP4Manifest's ClientManifest into an SsManifest and plays it through an SsMediaSource, whose
 * chunks come from ChunkSourceFactory and are read via MP4DataSource. Unlike
 * SmoothStreamingSource, the manifest is set once and no parser is installed.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.sources;

import android.content.Context;
import android.net.Uri;

import com.obmelia.android.exoplayer.extractor.DefaultExtractorsFactory;
import com.obmelia.android.exoplayer.source.ExtractorMediaSource;
import com.obmelia.android.exoplayer.source.smoothstreaming.SsMediaSource;
import com.obmelia.android.exoplayer.source.smoothstreaming.manifest.SsManifest;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DefaultDataSourceFactory;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.BasePlayerSource;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoPlayerDelegate;
import com.obmelia.drmagent.v2.internal.exoplayer.MediaCodecFacadeImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.PassthroughDrmSession;
import com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming.SmoothManifestBuilder;
import com.obmelia.drmagent.v2.internal.media.ManifestWrapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.manifest.ClientManifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.manifest.CodecMapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;

import java.util.Arrays;
import java.util.List;

/**
 * Implements {@link ExoPlayerDelegate.PlayerFactory} to provide playback of MP4 content or of content
 * described by an {@link MP4Manifest}.
 */
public final class ProtectedMediaSource extends BasePlayerSource implements ExoPlayerDelegate.PlayerFactory {

    /**
     * Creates a source for the given content.
     *
     * @param context
     *            the context.
     *
     * @param content
     *            the DRM content object.
     */
    public ProtectedMediaSource(final Context context, final DRMContentImpl content) {
        // No data source factory is given to the base class; createDataSourceFactory below builds
        // one around MP4DataSource.
        super(content, null, context);
    }

    @Override
    protected DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(context, bandwidthMeter, new DataSource.Factory() {

            @Override
            public DataSource createDataSource() {
                // Each request gets a new MP4DataSource bound to this content.
                return new MP4DataSource(content);
            }
        });
    }

    @Override
    protected void prepareSource() {
        // A new bandwidth meter, bound to the handler, is made on each prepare.
        bandwidthMeter = new DefaultBandwidthMeter(handler, null);
        if (content.getDRMContentFormat() == DRMContentFormat.MP4) {
            configureRenderers(false);
            final ExtractorMediaSource source = new ExtractorMediaSource(Uri.parse(content.getOriginalContentURI()
                .toString()), new DefaultDataSourceFactory(context, DRMAgentUtils.createHttpDataSourceFactory()), new DefaultExtractorsFactory(), handler, sessionSettings);
            playerDelegate.prepareRenderers(renderers, source, false);
        } else {
            // The cast chain requires the media manifest to wrap an MP4Manifest.
            final ClientManifest clientManifest = ((MP4Manifest) ((ManifestWrapper) content.getMediaManifest()).getWrapped()).getClientManifest();
            List<DRMContent.VideoQualityLevel> qualityLevels = Arrays.asList(CodecMapper.toVideoQualityLevel(clientManifest));
            // Passing false makes the base URL the manifest URL's base plus "/". The levels from
            // CodecMapper keep only the video formats whose bitrates match.
            final SsManifest manifest = SmoothManifestBuilder.buildManifest(false, clientManifest, qualityLevels);

            if (content.isProtected()) {
                // Protected content gets a PassthroughDrmSession, assigned before
                // configureRenderers.
                drmSession = new PassthroughDrmSession();
            }

            configureRenderers(true);

            // Both renderers get codec facades here, without the PlayReady test used for Smooth
            // Streaming.
            videoRenderer.setMediaCodecFacade(new MediaCodecFacadeImpl(content));

            audioRenderer.setAudioSessionId(sessionSettings.getAudioSessionId());
            audioRenderer.setAuxEffectId(sessionSettings.getAuxEffectId());

            audioRenderer.setMediaCodecFacade(new MediaCodecFacadeImpl(content));
            // create the source with our own chunk source factory.
            final SsMediaSource source = new SsMediaSource(Uri.parse(content.getOriginalContentURI().toString()),
                    createSourceFactory(false), new ChunkSourceFactory(this, createSourceFactory(true)),
                    handler, sessionSettings);

            // The prebuilt manifest is the only one the source gets, and audio-only is always
            // passed as false.
            source.setManifest(manifest);

            playerDelegate.prepareRenderers(renderers, source, false);
        }
    }
}
