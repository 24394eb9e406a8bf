/*
 * Serves media reads from fragments fetched through the native MP4 bridge instead of from the
 * network directly. open fetches a whole fragment, named by the URI path, into a pooled buffer and
 * reports its size. read then copies that buffer out in order, and close returns it to the pool.
 * URIs whose path ends in manifest are not fetched. For download-and-play content, HTTP caching is
 * switched on for the calling thread during the fetch.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.sources;

import android.net.Uri;
import android.util.Pair;

import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.media.ManifestWrapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4NativeBridge;
import com.obmelia.drmagent.v2.internal.pool.BufferPool;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class MP4DataSource implements DataSource {

    private MP4Manifest manifest;

    private DRMContentImpl content;

    private String logTag = "MP4DataSource";

    public MP4DataSource(DRMContentImpl content) {
        this.content = content;
        // Requires the content's manifest to be a ManifestWrapper around an MP4Manifest; otherwise
        // the cast throws here.
        this.manifest = (MP4Manifest) ((ManifestWrapper) content.getMediaManifest()).getWrapped();
    }

    private Uri uri;

    /**
     * Pooled buffer holding the whole fragment, paired with its size in bytes; it stays null after
     * a manifest URI is opened.
     */
    private Pair<ByteBuffer, Integer> fragmentData;

    /**
     * Counts the bytes already returned by read for the current fragment.
     */
    private int readPosition = 0;

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Reset so that each open starts on the new fragment from byte 0.
        fragmentData = null;
        readPosition = 0;
        uri = dataSpec.uri;
        // Only paths ending in manifest, in any letter case, skip the fetch; every other path is
        // treated as a fragment path.
        if (!uri.getPath().toLowerCase().endsWith("manifest")) {
            if (content.isDownloadAndPlay()) {
                // Caching stays on for this thread only during the fetch and is turned off in
                // finally, even if the fetch throws.
                DRMAgentNativeBridge.enableHTTPCachingForThread();
            }
            try {
                int fragmentSize;
                try {
                    fragmentData = MP4NativeBridge.readFragment(this.manifest, uri.getPath(), true);
                    ((Buffer) fragmentData.first).rewind();
                    fragmentSize = fragmentData.second.intValue();
                } catch (DRMAgentException e) {
                    DRMAgentLogger
                            .e(
                                    logTag,
                                    "Error while retrieving fragment: " + e.getMessage() + " ("
                                    + e.getDRMError() + ")",
                                    e);
                    // Native DRM failures become IOExceptions with the original exception as
                    // cause.
                    throw (IOException) new IOException(
                            "Error while retrieving fragment: " + e.getMessage()).initCause(e);
                } catch (InterruptedIOException e) {
                    // Sets the thread's interrupt flag again before reporting INTERRUPTED.
                    Thread.currentThread().interrupt();
                    throw new DRMAgentException("Interrupted while retrieving fragment: " + e.getMessage(),
                            DRMError.INTERRUPTED);
                } catch (IOException e) {
                    // Other IOExceptions pass through unchanged; this clause must come after the
                    // InterruptedIOException one, which is more specific.
                    throw e;
                } catch (Exception e) {
                    DRMAgentLogger.e(logTag,
                            "Error while retrieving fragment: " + e.getMessage(), e);
                    throw (IOException) new IOException(
                            "Error while retrieving fragment: " + e.getMessage()).initCause(e);
                }
                // The fragment size is the length that open reports to its caller.
                return fragmentSize;
            } finally {
                if (content.isDownloadAndPlay()) {
                    DRMAgentNativeBridge.disableHTTPCachingForThread();
                }
            }
        }
        // Manifest URIs return the requested length as it was given.
        return dataSpec.length;
    }

    @Override
    public void close() throws IOException {
        if (fragmentData != null && fragmentData.first != null) {
            BufferPool.getInstance().release(fragmentData.first);
        }
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        if (readPosition >= fragmentData.second.intValue()) {
            return -1;
        }
        // Copies at most what remains. With a 1000-byte fragment and a 4096-byte request, the
        // first call returns 1000 and the next returns -1.
        int bytesToRead = Math.min(length, fragmentData.second.intValue() - readPosition);
        fragmentData.first.get(target, offset, bytesToRead);
        readPosition += bytesToRead;
        return bytesToRead;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
