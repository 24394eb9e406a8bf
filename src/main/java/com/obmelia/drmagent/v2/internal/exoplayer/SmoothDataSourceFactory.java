/*
 * Supplies a new HTTP data source for Smooth Streaming on each call, wired to the shared bandwidth
 * meter and to the agent's user agent and timeouts.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.upstream.HttpLoggingDataSource;

final class SmoothDataSourceFactory implements DataSource.Factory {
    final DRMContentImpl content;
    final DefaultBandwidthMeter meter;

    SmoothDataSourceFactory(DRMContentImpl content, DefaultBandwidthMeter meter) {
        this.content = content;
        this.meter = meter;
    }

    @Override
    public final DataSource createDataSource() {
        // Makes the same choice as the HLS factory: a content-aware source for download-and-play,
        // otherwise a logging HTTP source, with timeouts converted from seconds to milliseconds.
        return this.content.isDownloadAndPlay() ? new DownloadAndPlayAwareHttpDataSource(this.content, DRMAgentUtils.getUserAgent(), this.meter, DRMAgentUtils.connectTimeoutSeconds * 1000, DRMAgentUtils.readTimeoutSeconds * 1000) : new HttpLoggingDataSource(DRMAgentUtils.getUserAgent(), this.meter, DRMAgentUtils.connectTimeoutSeconds * 1000, DRMAgentUtils.readTimeoutSeconds * 1000);
    }
}
