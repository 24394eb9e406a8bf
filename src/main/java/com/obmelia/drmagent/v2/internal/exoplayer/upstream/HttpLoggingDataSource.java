/*
 * Wraps the library's default HTTP data source to log each connection's URL, byte range, and bytes
 * read against the opened length at verbose level, resetting its counters on close.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.upstream;

import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.android.exoplayer.upstream.DefaultHttpDataSource;
import com.obmelia.android.exoplayer.upstream.TransferListener;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.http.HttpConnectionSettings;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;

public class HttpLoggingDataSource extends DefaultHttpDataSource {

    private String logTag = "InsideDefaultHttpDataSource";
    private long openedLength;
    private DataSpec dataSpec;
    /**
     * Sum of positive read results since construction or the last close.
     */
    private int bytesRead;

    public HttpLoggingDataSource(String userAgent, TransferListener listener, int connectTimeoutMillis,
            int readTimeoutMillis) {
        super(userAgent, null, listener, connectTimeoutMillis, readTimeoutMillis);
    }


    @Override
    public void close() throws HttpDataSourceException {
        if (DRMAgentLogger.isLoggableV()) {
            DRMAgentLogger.v(this.logTag, "Closing connection");
            if (this.dataSpec != null) {
                DRMAgentLogger.v(this.logTag, "   URL:   " + this.dataSpec.uri);
            }
            DRMAgentLogger.v(this.logTag, "   Bytes: " + this.bytesRead + "/" + this.openedLength);
        }
        // Counters are cleared only after the superclass closes, so the log above shows the
        // finished transfer's totals.
        super.close();
        DRMAgentLogger.v(this.logTag, "Closed connection");
        this.bytesRead = 0;
        this.openedLength = 0;
        this.dataSpec = null;
    }

    @Override
    public long open(final DataSpec pDataSpec) throws HttpDataSourceException {
        this.dataSpec = pDataSpec;
        final java.net.InetSocketAddress lProxyConfiguration = DRMAgentUtils.proxyAddress;

        this.openedLength = super.open(pDataSpec);
        if (DRMAgentLogger.isLoggableV()) {
            DRMAgentLogger.v(this.logTag, "Opened connection");
            DRMAgentLogger.v(this.logTag, "   URL:        " + pDataSpec.uri);
            if (pDataSpec.length != -1L) {
                // The end is printed as position plus length, e.g. position 100 and length 50 logs
                // 100 -> 150.
                DRMAgentLogger.v(this.logTag, "   Byte Range: " + pDataSpec.position + " -> " + (pDataSpec.position + pDataSpec.length));
            }
        }
        return this.openedLength;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int readLength) throws HttpDataSourceException {
        final int bytesRead = super.read(buffer, offset, readLength);
        // End of input (-1) and zero-length reads leave the total unchanged.
        if (bytesRead > 0) {
            this.bytesRead += bytesRead;
        }
        return bytesRead;
    }
}
