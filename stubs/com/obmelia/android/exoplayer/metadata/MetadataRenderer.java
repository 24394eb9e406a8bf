/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.metadata;

import android.os.Looper;

import com.obmelia.android.exoplayer.BaseRenderer;
import com.obmelia.android.exoplayer.C;

/** The ID3 metadata renderer; the stand-in decodes no samples, so it outputs no metadata. */
public final class MetadataRenderer extends BaseRenderer {

    public interface Output {
        void onMetadata(Object metadata);
    }

    private final Output output;

    public MetadataRenderer(Output output, Looper outputLooper) {
        super(C.TRACK_TYPE_METADATA);
        this.output = output;
    }
}
