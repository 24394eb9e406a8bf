/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.source.chunk;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;

public final class ContainerMediaChunk extends MediaChunk {
    private final long sampleOffsetUs;
    private final ChunkExtractorWrapper extractorWrapper;
    private final Format sampleFormat;

    public ContainerMediaChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat, int trackSelectionReason,
            Object trackSelectionData, long startTimeUs, long endTimeUs, int chunkIndex, long sampleOffsetUs,
            ChunkExtractorWrapper extractorWrapper, Format sampleFormat) {
        super(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData, startTimeUs, endTimeUs,
                chunkIndex);
        this.sampleOffsetUs = sampleOffsetUs;
        this.extractorWrapper = extractorWrapper;
        this.sampleFormat = sampleFormat;
    }
}
