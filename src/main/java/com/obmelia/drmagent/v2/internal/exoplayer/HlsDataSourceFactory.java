/*
 * Supplies a new HTTP data source on each call, each wired to the shared bandwidth meter and to
 * the agent's user agent and timeouts.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.upstream.HttpLoggingDataSource;

final class HlsDataSourceFactory implements DataSource.Factory {
    final DRMContentImpl content;
    final DefaultBandwidthMeter meter;

    HlsDataSourceFactory(DRMContentImpl content, DefaultBandwidthMeter meter) {
        this.content = content;
        this.meter = meter;
    }

    @Override
    public final DataSource createDataSource() {
        // Download-and-play content gets a source that also holds the content; other content gets
        // a logging HTTP source. The timeout settings are multiplied by 1000 to turn seconds into
        // milliseconds.
        return this.content.isDownloadAndPlay() ? new DownloadAndPlayAwareHttpDataSource(this.content, DRMAgentUtils.getUserAgent(), this.meter, DRMAgentUtils.connectTimeoutSeconds * 1000, DRMAgentUtils.readTimeoutSeconds * 1000) : new HttpLoggingDataSource(DRMAgentUtils.getUserAgent(), this.meter, DRMAgentUtils.connectTimeoutSeconds * 1000, DRMAgentUtils.readTimeoutSeconds * 1000);
    }
}
