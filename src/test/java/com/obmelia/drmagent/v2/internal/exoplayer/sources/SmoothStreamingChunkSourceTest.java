/*
 * Builds a one-stream manifest with two bitrates and two 2 s chunks, fixes the track selection on
 * the higher bitrate, and asks the chunk source first for the chunk at a position inside the
 * second chunk, then for the one after it. The chunk's address is expected to come from the
 * stream's template with the selected bitrate and chunk start filled in, and the stream is
 * expected to end once its last chunk has been handed out.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.source.chunk.ChunkHolder;
import com.obmelia.android.exoplayer.source.chunk.MediaChunk;
import com.obmelia.android.exoplayer.source.smoothstreaming.manifest.SsManifest;
import com.obmelia.android.exoplayer.trackselection.FixedTrackSelection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmoothStreamingChunkSourceTest {

    @Test
    public void givesTheChunkAtThePositionThenEndsOnDemandContent() throws Exception {
        Format[] formats = {
                Format.createVideoSampleFormat("0", "video/avc", null, 300000, -1, 320, 180, -1, null, null),
                Format.createVideoSampleFormat("1", "video/avc", null, 900000, -1, 640, 360, -1, null, null)};
        // Two chunks of 2 s in a 10 MHz timescale.
        SsManifest.StreamElement video = new SsManifest.StreamElement("http://127.0.0.1/ss/Manifest",
                "QualityLevels({bitrate})/Fragments(video={start time})", C.TRACK_TYPE_VIDEO, null, 10000000,
                "video", 640, 360, 640, 360, null, formats, Arrays.asList(0L, 20000000L), 20000000);
        // 40,000,000 ticks at the 10,000,000-a-second timescale is 4 s, the end of the second
        // chunk.
        SsManifest manifest = new SsManifest(2, 0, 10000000, 40000000, 0, 0, false, null,
                new SsManifest.StreamElement[] {video});
        SmoothStreamingChunkSource source = new SmoothStreamingChunkSource(null, manifest, 0,
                new FixedTrackSelection(new TrackGroup(formats), 1), null, null);

        ChunkHolder holder = new ChunkHolder();
        // Position 2.5 s is 25,000,000 ticks, past the second chunk's start at 20,000,000, so that
        // chunk is expected, spanning 2,000,000 to 4,000,000 µs; format index 1 puts 900000 into
        // the address.
        source.getNextChunk(null, 2500000, holder);
        MediaChunk chunk = (MediaChunk) holder.chunk;
        assertEquals("http://127.0.0.1/ss/QualityLevels(900000)/Fragments(video=20000000)",
                chunk.dataSpec.uri.toString());
        assertEquals(2000000, chunk.startTimeUs);
        assertEquals(4000000, chunk.endTimeUs);

        ChunkHolder next = new ChunkHolder();
        // With the last chunk passed as the previous one there is no next chunk, so the holder
        // should stay empty and flag end of stream.
        source.getNextChunk(chunk, 3000000, next);
        assertNull(next.chunk);
        assertTrue(next.endOfStream);
    }
}
