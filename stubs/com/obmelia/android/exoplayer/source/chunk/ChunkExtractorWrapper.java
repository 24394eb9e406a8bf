/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.source.chunk;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.extractor.Extractor;

public final class ChunkExtractorWrapper {
    private final Extractor extractor;
    private final Format manifestFormat;

    public ChunkExtractorWrapper(Extractor extractor, Format manifestFormat, boolean preferManifestDrmInitData,
            boolean resendFormatOnInit) {
        this.extractor = extractor;
        this.manifestFormat = manifestFormat;
    }
}
