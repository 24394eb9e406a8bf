/*
 * Produces SmoothStreaming media chunks for one stream element, loading them through the given
 * DataSource and parsing each one with a fragmented-MP4 extractor built per selected track. The
 * loader calls getNextChunk for the next ContainerMediaChunk of the currently selected track, and
 * getPreferredQueueSize to trim its queue. It calls maybeThrowError to surface stored failures and
 * onChunkLoadError to blacklist tracks that fail. A failure found while choosing a chunk is kept
 * in pendingError, which stops further chunks until maybeThrowError throws it.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.sources;

import android.net.Uri;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.extractor.mp4.FragmentedMp4Extractor;
import com.obmelia.android.exoplayer.extractor.mp4.Track;
import com.obmelia.android.exoplayer.extractor.mp4.TrackEncryptionBox;
import com.obmelia.android.exoplayer.source.BehindLiveWindowException;
import com.obmelia.android.exoplayer.source.chunk.Chunk;
import com.obmelia.android.exoplayer.source.chunk.ChunkExtractorWrapper;
import com.obmelia.android.exoplayer.source.chunk.ChunkHolder;
import com.obmelia.android.exoplayer.source.chunk.ChunkedTrackBlacklistUtil;
import com.obmelia.android.exoplayer.source.chunk.ContainerMediaChunk;
import com.obmelia.android.exoplayer.source.chunk.MediaChunk;
import com.obmelia.android.exoplayer.source.smoothstreaming.SsChunkSource;
import com.obmelia.android.exoplayer.source.smoothstreaming.manifest.SsManifest;
import com.obmelia.android.exoplayer.trackselection.TrackSelection;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.android.exoplayer.upstream.LoaderErrorThrower;

import java.io.IOException;
import java.util.List;

/**
 * A SmoothStreaming {@link SsChunkSource} that wraps a
 * {@link FragmentedMp4Extractor}.
 */
public final class SmoothStreamingChunkSource implements SsChunkSource {

    private final LoaderErrorThrower manifestErrorThrower;

    private final int streamElementIndex;

    private final ChunkExtractorWrapper[] extractorWrappers;

    private final DataSource dataSource;

    private final TrackSelection trackSelection;

    /**
     * Set once in the constructor; updateManifest leaves it unchanged, so chunk lookups use the
     * initial manifest.
     */
    private SsManifest manifest;

    /**
     * Once this is set, getNextChunk produces no more chunks and getPreferredQueueSize keeps the
     * whole queue.
     */
    private IOException pendingError;

    /**
     * Subtracted from the previous chunk's next index to get a position in the stream element, and
     * added back for the new chunk's own index. With 0, a next index of 7 gives chunk 7.
     */
    private int indexOffset = 0;

    /**
     * @param manifestErrorThrower Throws errors affecting loading of manifests.
     * @param manifest The initial manifest.
     * @param streamElementIndex The index of the stream element in the manifest
     *     to which this chunk source corresponds.
     * @param trackSelection The track selection.
     * @param dataSource A {@link DataSource} suitable for loading the media
     *     data.
     * @param encryptionBoxes Track encryption boxes for the stream.
     */
    public SmoothStreamingChunkSource(LoaderErrorThrower manifestErrorThrower,
            SsManifest manifest, int streamElementIndex, TrackSelection trackSelection,
            DataSource dataSource, TrackEncryptionBox[] encryptionBoxes) {
        this.manifestErrorThrower = manifestErrorThrower;
        this.manifest = manifest;
        this.streamElementIndex = streamElementIndex;
        this.trackSelection = trackSelection;
        this.dataSource = dataSource;

        SsManifest.StreamElement streamElement = manifest.streamElements[streamElementIndex];
        // One wrapper per selected track, indexed like the track selection, so getSelectedIndex
        // picks the matching extractor.
        extractorWrappers = new ChunkExtractorWrapper[trackSelection.length()];
        for (int i = 0; i < extractorWrappers.length; i++) {
            int trackIndex = trackSelection.getIndexInTrackGroup(i);
            Format format = streamElement.formats[trackIndex];
            int flags = streamElement.type == 2 ? 4 : 0;
            Track track = new Track(trackIndex, streamElement.type,
                    streamElement.timescale, -9223372036854775807L, manifest.durationUs, format,
                    0, encryptionBoxes, flags, null, null);
            // The Track is passed in directly, so the extractor does not have to read track
            // metadata from the stream.
            FragmentedMp4Extractor extractor = new FragmentedMp4Extractor(1, track, null);
            extractorWrappers[i] = new ChunkExtractorWrapper(extractor, format, false, false);
        }
    }

    @Override
    public void updateManifest(SsManifest newManifest) {
    }

    @Override
    public void maybeThrowError() throws IOException {
        if (pendingError != null) {
            throw pendingError;
        } else {
            // With no stored chunk error, errors from manifest loading are surfaced instead.
            manifestErrorThrower.maybeThrowError();
        }
    }

    @Override
    public int getPreferredQueueSize(long playbackPositionUs,
            List<? extends MediaChunk> queue) {
        // With a pending error, or with fewer than two tracks to choose between, there is nothing
        // to re-evaluate, so the whole queue is kept.
        return pendingError != null || trackSelection.length() < 2 ? queue.size()
                : trackSelection.evaluateQueueSize(playbackPositionUs, queue);
    }

    @Override
    public void getNextChunk(MediaChunk previous, long playbackPositionUs,
            ChunkHolder out) {
        if (pendingError != null) {
            return;
        }

        // Buffered time ahead of playback: a previous chunk ending at 12 s with playback at 8 s
        // gives 4 s. It is 0 on the first call.
        long bufferedDurationUs = previous != null ? previous.endTimeUs
                - playbackPositionUs : 0;
        trackSelection.updateSelectedTrack(bufferedDurationUs);

        SsManifest.StreamElement streamElement = manifest.streamElements[streamElementIndex];
        // With no chunks, on-demand content reaches end of stream, while live content gets neither
        // a chunk nor end of stream.
        if (streamElement.chunkCount == 0) {
            out.endOfStream = !manifest.isLive;
            return;
        }

        int chunkIndex;
        if (previous == null) {
            // The first chunk is the one covering the playback position; later chunks follow on
            // from the previous one.
            chunkIndex = streamElement.getChunkIndex(playbackPositionUs);
        } else {
            chunkIndex = previous.getNextChunkIndex() - indexOffset;
            if (chunkIndex < 0) {
                // A negative index means the wanted chunk has left the window; the error is stored
                // and thrown by maybeThrowError.
                pendingError = new BehindLiveWindowException();
                return;
            }
        }
        // Past the last chunk, the same end-of-stream rule applies as for an empty element.
        if (chunkIndex >= streamElement.chunkCount) {
            out.endOfStream = !manifest.isLive;
            return;
        }

        long chunkStartTimeUs = streamElement.getStartTimeUs(chunkIndex);
        long chunkEndTimeUs = chunkStartTimeUs + streamElement.getChunkDurationUs(chunkIndex);
        int chunkIndexInStreamElement = chunkIndex + indexOffset;

        int trackSelectionIndex = trackSelection.getSelectedIndex();
        ChunkExtractorWrapper extractorWrapper = extractorWrappers[trackSelectionIndex];

        // The URI is built from the selected track's index in its group and from the chunk index.
        Uri chunkUri = streamElement.buildRequestUri(
                trackSelection.getIndexInTrackGroup(trackSelectionIndex), chunkIndex);
        Format selectedFormat = trackSelection.getSelectedFormat();
        // The DataSpec starts at byte 0, and the chunk is parsed by the selected track's extractor
        // wrapper.
        Chunk mediaChunk = new ContainerMediaChunk(dataSource, new DataSpec(chunkUri, 0, -1,
                null), selectedFormat, trackSelection.getSelectionReason(),
                trackSelection.getSelectionData(), chunkStartTimeUs, chunkEndTimeUs,
                chunkIndexInStreamElement, chunkStartTimeUs, extractorWrapper,
                selectedFormat);
        out.chunk = mediaChunk;
    }

    @Override
    public void onChunkLoadCompleted(Chunk chunk) {
    }

    @Override
    public boolean onChunkLoadError(Chunk chunk, boolean cancelable, Exception e) {
        // Only cancelable loads may blacklist the failing chunk's track, found by its format; the
        // return value says whether the track was blacklisted.
        return cancelable
                && ChunkedTrackBlacklistUtil.maybeBlacklistTrack(trackSelection,
                        trackSelection.indexOf(chunk.trackFormat), e);
    }

}
