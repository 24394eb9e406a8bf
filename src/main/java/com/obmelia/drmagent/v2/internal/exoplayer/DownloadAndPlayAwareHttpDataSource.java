/*
 * Serves player byte requests from a local cache when the requested entry is cached, and otherwise
 * fetches them over HTTP through the parent logging data source. open resolves relative DASH URIs,
 * builds a cache identifier from the URI (plus the start position for ranged requests), acquires
 * that entry and waits until it is ready. It then either opens the cached stream or delegates to
 * the parent. read uses the cached stream when one is open and the parent otherwise, and close
 * shuts the stream and releases the cache entry. Calls must come in the order open, read, close.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.net.Uri;

import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.android.exoplayer.upstream.HttpDataSource;
import com.obmelia.android.exoplayer.upstream.TransferListener;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.cache.CacheHelper;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaContent;
import com.obmelia.drmagent.v2.internal.dash.util.DashHelper;
import com.obmelia.drmagent.v2.internal.exoplayer.upstream.HttpLoggingDataSource;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public final class DownloadAndPlayAwareHttpDataSource extends HttpLoggingDataSource {
    private DRMContentImpl content;
    /**
     * Key returned by CacheHelper.acquire in open; close releases it and sets it back to null.
     */
    public String cacheKey;
    private InputStream inputStream;
    private String originalUri;
    /**
     * The request last passed to open, kept so read can attach it to the exceptions it throws.
     */
    private DataSpec dataSpec2;

    public DownloadAndPlayAwareHttpDataSource(DRMContentImpl content, String userAgent, TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis) {
        super(userAgent, listener, connectTimeoutMillis, readTimeoutMillis);
        this.content = content;
        this.originalUri = this.content.getOriginalContentURI().toString();
    }

    @Override
    public final long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        dataSpec2 = dataSpec;

        // Relative DASH segment URIs are resolved against the original content URI
        if (this.content.getDRMContentFormat() == DRMContentFormat.MPEG_DASH) {
            if (!dataSpec.uri.toString().startsWith("http")) {
                // Everything up to the last slash of the original URI is prefixed, so with an
                // original ".../a/manifest.mpd" a relative "seg1.m4s" becomes ".../a/seg1.m4s".
                dataSpec.uri = Uri.parse(this.originalUri.substring(0, this.originalUri.lastIndexOf("/")) + "/" + dataSpec.uri);
            }
        }

        String ident;
        DRMContentImpl d = this.content;
        // HLS and DASH identifiers are the bare URI, and other formats get a "GET: " prefix.
        switch (d.getDRMContentFormat()) {
            case HTTP_LIVE_STREAMING:
            case MPEG_DASH:
                ident = dataSpec.uri.toString();
                break;
            default:
                ident = "GET: " + dataSpec.uri.toString();
        }

        // Bounded requests get the start position appended, such as "uri@1000", except for DASH
        // content that has segments.
        if (this.content.getDRMContentFormat() == DRMContentFormat.MPEG_DASH) {
            if (!DashHelper.hasSegments(this.content)) {
                if (dataSpec.length != -1) {
                    ident += "@" + dataSpec.position;
                }
            }
        } else {
            if (dataSpec.length != -1) {
                ident += "@" + dataSpec.position;
            }
        }

		// The identifier that acquire returns is the one used from here on, so close releases
		// exactly what was acquired.
		ident = CacheHelper.acquire(originalUri, ident, null);
        cacheKey = ident;

		// Polls every 100 ms until the entry is ready; an interrupt turns into a cache-retrieval
		// DRMAgentException.
		while (!CacheHelper.isReady(cacheKey)) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ie) {
				DRMAgentLogger.w("DownloadAndPlayAwareHttpDataSource", "Interrupted while waiting ");
				throw new DRMAgentException("Interrupted while waiting: " + ie.getMessage(), DRMError.CACHE_CONTENT_RETRIEVAL_ERROR);
			}
		}

		CachedMediaContent cachedContent = null;

        long responseBodySize;
		if (CacheHelper.isCached(cacheKey)) {
            DataSpec ds = null;
            // DASH, and other formats asking for an unbounded read from a nonzero position, pass
            // the requested range to the cache; otherwise the whole cached entry is opened.
            if (this.content.getDRMContentFormat() == DRMContentFormat.MPEG_DASH
                    || (dataSpec.length == -1 && dataSpec.position != 0)) {
                ds = dataSpec;
            }
            cachedContent = CacheHelper.open(cacheKey, ds);
			inputStream = cachedContent.getInputStream();
			responseBodySize = cachedContent.getResponseBodySize();
            // An unbounded read from an offset gets only the remaining bytes, so a cached size of
            // 5000 read from position 1000 gives 4000.
            if (ds != null && dataSpec.length == -1) {
                responseBodySize -= dataSpec.position;
            }
		} else {
			// Offline mode forbids the network fallback, so an uncached request fails here.
			if (DRMAgentUtils.offlineMode) {
				DRMAgentLogger.w("DownloadAndPlayAwareHttpDataSource", "In offline mode, will not download required data");
				throw new DRMAgentException("In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
			}

            try {
                // inputStream stays null on this path, which makes read and close use the parent's
                // connection.
                responseBodySize = super.open(dataSpec);
            } catch (Exception e) {
                throw new DRMAgentException("Exception occurred while opening: " + e.getMessage(), DRMError.IO_HTTP_ERROR, e.getCause());
            }
		}

        return responseBodySize;
    }

    @Override
    public final int read(byte[] buffer, int offset, int readLength) throws HttpDataSource.HttpDataSourceException {
        if (inputStream != null) {
		    // An interrupted thread is refused before it touches the cached stream.
		    if (Thread.currentThread().isInterrupted()) {
                throw new HttpDataSource.HttpDataSourceException("Interrupted while waiting for read", dataSpec2, HttpDataSource.HttpDataSourceException.TYPE_READ);
            }
			try {
				return inputStream.read(buffer, offset, readLength);
			} catch (InterruptedIOException ie) {
				// Restores the interrupt flag that the blocking read cleared, so callers can still
				// see it.
				Thread.currentThread().interrupt();
				throw new DRMAgentException("Interrupted while reading: " + ie.getMessage(), DRMError.INTERRUPTED);
			} catch (IOException e) {
                throw new HttpDataSource.HttpDataSourceException(e, dataSpec2, HttpDataSource.HttpDataSourceException.TYPE_READ);
			}
        } else {
            try {
                return super.read(buffer, offset, readLength);
            } catch (Exception e) {
                throw new DRMAgentException("Exception occurred while opening: " + e.getMessage(), DRMError.IO_HTTP_READ_ERROR, e.getCause());
            }
        }
    }

    @Override
    public final void close() throws HttpDataSource.HttpDataSourceException {
		try {
			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (InterruptedIOException ie) {
					Thread.currentThread().interrupt();
					throw new DRMAgentException("Interrupted IO exception occurred while closing input stream: " + ie.getMessage(), DRMError.INTERRUPTED);
				} catch (IOException e) {
					throw new DRMAgentException("Exception occurred while closing: " + e.getMessage(), DRMError.IO_HTTP_READ_ERROR, e);
				}
				// When a cached stream was open, this return skips super.close(); the finally
				// block still releases the cache entry.
				return;
			}
		} finally {
			// Release the cache entry
			if (cacheKey != null) {
				CacheHelper.release(cacheKey);
				// Clearing the key makes a second close skip the release.
				cacheKey = null;
			}
		}
		super.close();
    }
}
