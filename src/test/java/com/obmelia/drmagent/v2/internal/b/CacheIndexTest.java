package com.obmelia.drmagent.v2.internal.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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

        CacheIndex read = (CacheIndex) CacheItem.read2(new ByteArrayInputStream(bytes.toByteArray()), null);
        assertEquals(index.cacheNames, read.cacheNames);
        assertEquals("index", read.cacheName);

        try {
            CacheItem.read2(new ByteArrayInputStream(Arrays.copyOf(bytes.toByteArray(), bytes.size() - 4)), null);
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.CACHE_CONSISTENCY_ERROR, e.getDRMError());
        }
    }
}
