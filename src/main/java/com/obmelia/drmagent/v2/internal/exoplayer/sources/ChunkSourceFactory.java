/*
 * Chunk source factory that gives each stream element a SmoothStreamingChunkSource, using a new
 * MP4DataSource for the owner's content and the owner's session settings. The data source factory
 * handed to super is not used for these chunk sources.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.sources;

import com.obmelia.android.exoplayer.extractor.mp4.TrackEncryptionBox;
import com.obmelia.android.exoplayer.source.smoothstreaming.DefaultSsChunkSource;
import com.obmelia.android.exoplayer.source.smoothstreaming.SsChunkSource;
import com.obmelia.android.exoplayer.source.smoothstreaming.manifest.SsManifest;
import com.obmelia.android.exoplayer.trackselection.TrackSelection;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.LoaderErrorThrower;

/**
 * Creates {@link SmoothStreamingChunkSource}s that read through an {@link MP4DataSource}.
 */
final class ChunkSourceFactory extends DefaultSsChunkSource.Factory {

    /**
     * The owner's sessionSettings and content are read at each createChunkSource call.
     */
    final ProtectedMediaSource owner;

    ChunkSourceFactory(final ProtectedMediaSource owner, final DataSource.Factory dataSourceFactory) {
        super(dataSourceFactory);
        this.owner = owner;
    }

    @Override
    public SsChunkSource createChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, SsManifest manifest,
                                           int elementIndex, TrackSelection trackSelection, TrackEncryptionBox[] trackEncryptionBoxes) {
        return new SmoothStreamingChunkSource(owner.sessionSettings, manifest, elementIndex, trackSelection,
                new MP4DataSource(owner.content), trackEncryptionBoxes);
    }
}
