/*
 * Round-trips cache items through writeTo and CacheItem.read, which reads the right subclass back
 * from the bytes alone. The tests cover a cache index, a media info with a language-less audio
 * track, and a media segment read through a byte range from a file.
 */
package com.obmelia.drmagent.v2.internal.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CacheIndexTest {

    @Test
    public void indexSurvivesAWriteAndRead() throws Exception {
        CacheIndex index = new CacheIndex();
        index.cacheName = "index";
        index.cacheNames.addAll(Arrays.asList("segment-1", "segment-2"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        index.writeTo(new DataOutputStream(bytes));

        // Read with no DataSpec. The result is cast, so a wrong subclass would fail here.
        CacheIndex read = (CacheIndex) CacheItem.read(new ByteArrayInputStream(bytes.toByteArray()), null);
        assertEquals(index.cacheNames, read.cacheNames);
        assertEquals("index", read.cacheName);

        try {
            // Dropping the last four bytes must be caught as a consistency error instead of
            // yielding a short index.
            CacheItem.read(new ByteArrayInputStream(Arrays.copyOf(bytes.toByteArray(), bytes.size() - 4)), null);
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.CACHE_CONSISTENCY_ERROR, e.getDRMError());
        }
    }

    @Test
    public void aTrackWithoutALanguageIsReadBackWithout() throws Exception {
        CachedMediaInfo info = new CachedMediaInfo();
        info.cacheName = "info";
        info.videoQualityLevel = new DRMContent.VideoQualityLevel(800000, 640, 360, DRMContent.VideoProfile.VIDEO);
        info.audioTracks.add(new DRMContent.AudioTrack("Main", null));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        info.writeTo(new DataOutputStream(bytes));

        CachedMediaInfo read = (CachedMediaInfo) CacheItem.read(new ByteArrayInputStream(bytes.toByteArray()), null);
        assertEquals("Main", read.audioTracks.get(0).mName);
        // A null language must come back as null, not as an empty or placeholder string.
        assertNull(read.audioTracks.get(0).mLanguage);
    }

    @Test
    public void aRangeReadGivesJustTheRangeAndKeepsTheFile() throws Exception {
        CachedMediaContent content = CacheHelper.createEntry("rangedsegment", "video/mp2t", 200, null, 8,
                new byte[] {0, 1, 2, 3, 4, 5, 6, 7});
        File file = new File(CacheHelper.cacheDir, "rangedsegment");
        // The reader counts the stored file's first two bytes as read before the item starts.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeShort(0);
            content.writeTo(out);
        }
        FileInputStream in = new FileInputStream(file);
        // Skipping the two prefix bytes leaves the stream at the start of the item, matching the
        // count the reader assumes.
        in.skip(2);

        // Position 2 with length 3 picks indexes 2 to 4 of the stored bytes 0 to 7, which gives
        // {2, 3, 4}.
        CachedMediaContent read = (CachedMediaContent) CacheItem.read(in,
                new DataSpec(Uri.parse("http://cdn/seg.ts"), 2, 3, null));
        assertArrayEquals(new byte[] {2, 3, 4}, read.getData());
        // Reading a range must not delete the cache file, so the test removes the file itself.
        assertEquals(true, file.exists());
        file.delete();
    }
}
