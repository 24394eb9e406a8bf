/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.upstream;

import android.net.Uri;

import com.obmelia.android.exoplayer.util.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads one byte range of an http(s) resource through HttpURLConnection. */
public class DefaultHttpDataSource implements HttpDataSource {
    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private final TransferListener listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private long bytesToRead;
    private long bytesRead;

    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate, TransferListener listener,
            int connectTimeoutMillis, int readTimeoutMillis) {
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @Override
    public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        bytesRead = 0;
        try {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            // Only User-Agent and Range are sent here; ExoPlayer's DefaultHttpDataSource also asks
            // for an identity encoding unless gzip is allowed, and adds its default request
            // properties.
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (dataSpec.position != 0 || dataSpec.length != -1) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != -1) {
                    range += dataSpec.position + dataSpec.length - 1;
                }
                connection.setRequestProperty("Range", range);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                InvalidResponseCodeException e = new InvalidResponseCodeException(responseCode,
                        connection.getHeaderFields(), dataSpec);
                closeConnection();
                throw e;
            }
            String contentType = connection.getContentType();
            if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
                closeConnection();
                // A rejected content type gives a plain HttpDataSourceException in this stub;
                // ExoPlayer throws its InvalidContentTypeException subclass, which keeps the
                // content type.
                throw new HttpDataSourceException("Invalid content type: " + contentType, dataSpec,
                        HttpDataSourceException.TYPE_OPEN);
            }
            long contentLength = connection.getContentLengthLong();
            // A server that ignores the range sends the whole body: skip to the position.
            long skip = responseCode == 200 ? dataSpec.position : 0;
            bytesToRead = dataSpec.length != -1 ? dataSpec.length : contentLength == -1 ? -1 : contentLength - skip;
            inputStream = connection.getInputStream();
            // This stub skips to the position inside open, so a failed skip fails open; ExoPlayer
            // skips those bytes at the start of reading.
            while (skip > 0) {
                long skipped = inputStream.skip(skip);
                if (skipped <= 0) {
                    throw new HttpDataSourceException("Could not skip to " + dataSpec.position, dataSpec,
                            HttpDataSourceException.TYPE_OPEN);
                }
                skip -= skipped;
            }
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesToRead != -1) {
            if (bytesRead >= bytesToRead) {
                return -1;
            }
            readLength = (int) Math.min(readLength, bytesToRead - bytesRead);
        }
        int read;
        try {
            read = inputStream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) {
            if (bytesToRead != -1 && bytesRead < bytesToRead) {
                throw new HttpDataSourceException("Connection ended early", dataSpec, HttpDataSourceException.TYPE_READ);
            }
            return -1;
        }
        bytesRead += read;
        if (listener != null) {
            listener.onBytesTransferred(this, read);
        }
        return read;
    }

    @Override
    public void close() throws HttpDataSourceException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_CLOSE);
        } finally {
            inputStream = null;
            if (connection != null) {
                closeConnection();
                if (listener != null) {
                    listener.onTransferEnd(this);
                }
            }
        }
    }

    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
