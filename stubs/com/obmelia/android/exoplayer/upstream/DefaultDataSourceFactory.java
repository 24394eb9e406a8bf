/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Its data sources read file URIs (and paths) from the file system and hand every other URI to
 * the base factory's data source.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final TransferListener listener;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DataSource.Factory baseDataSourceFactory) {
        this(context, null, baseDataSourceFactory);
    }

    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(listener, baseDataSourceFactory.createDataSource());
    }

    private static final class DefaultDataSource implements DataSource {
        private final TransferListener listener;
        private final DataSource baseDataSource;
        private DataSource openDataSource;
        private RandomAccessFile file;
        private Uri uri;
        private long bytesRemaining;

        DefaultDataSource(TransferListener listener, DataSource baseDataSource) {
            this.listener = listener;
            this.baseDataSource = baseDataSource;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            String scheme = dataSpec.uri.getScheme();
            if (scheme != null && !"file".equals(scheme)) {
                openDataSource = baseDataSource;
                return baseDataSource.open(dataSpec);
            }
            uri = dataSpec.uri;
            file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            file.seek(dataSpec.position);
            bytesRemaining = dataSpec.length == -1 ? file.length() - dataSpec.position : dataSpec.length;
            if (listener != null) {
                listener.onTransferStart(this, dataSpec);
            }
            return bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            if (openDataSource != null) {
                return openDataSource.read(buffer, offset, readLength);
            }
            if (bytesRemaining == 0) {
                return -1;
            }
            int read = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
            if (read > 0) {
                bytesRemaining -= read;
                if (listener != null) {
                    listener.onBytesTransferred(this, read);
                }
            }
            return read;
        }

        @Override
        public Uri getUri() {
            return openDataSource != null ? openDataSource.getUri() : uri;
        }

        @Override
        public void close() throws IOException {
            if (openDataSource != null) {
                openDataSource.close();
                openDataSource = null;
            } else if (file != null) {
                file.close();
                file = null;
                if (listener != null) {
                    listener.onTransferEnd(this);
                }
            }
        }
    }
}
