/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.source.smoothstreaming;

import com.obmelia.android.exoplayer.extractor.mp4.TrackEncryptionBox;
import com.obmelia.android.exoplayer.source.chunk.Chunk;
import com.obmelia.android.exoplayer.source.chunk.ChunkHolder;
import com.obmelia.android.exoplayer.source.chunk.MediaChunk;
import com.obmelia.android.exoplayer.source.smoothstreaming.manifest.SsManifest;
import com.obmelia.android.exoplayer.trackselection.TrackSelection;
import com.obmelia.android.exoplayer.upstream.LoaderErrorThrower;

import java.io.IOException;
import java.util.List;

/** Gives the chunks of one stream element; the stand-in player loads none. */
public interface SsChunkSource {

    interface Factory {
        SsChunkSource createChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, SsManifest manifest,
                int elementIndex, TrackSelection trackSelection, TrackEncryptionBox[] trackEncryptionBoxes);
    }

    void updateManifest(SsManifest newManifest);

    void maybeThrowError() throws IOException;

    int getPreferredQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue);

    void getNextChunk(MediaChunk previous, long playbackPositionUs, ChunkHolder out);

    void onChunkLoadCompleted(Chunk chunk);

    boolean onChunkLoadError(Chunk chunk, boolean cancelable, Exception e);
}
