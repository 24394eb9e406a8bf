/*
 * Supplies the upstream for DASH media by returning the agent's HTTP data source factory.
 */
package com.obmelia.drmagent.v2.internal.dash.exoplayer;

import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;

/** The DASH source's upstream: the agent's HTTP data source factory. */
public final class DashUtils {

    private DashUtils() {
    }

    /**
     * Neither argument is read: the content and the bandwidth meter have no effect on the factory
     * returned.
     */
    public static DataSource.Factory createDataSourceFactory(DRMContentImpl content, DefaultBandwidthMeter bandwidthMeter) {
        return DRMAgentUtils.createHttpDataSourceFactory();
    }
}
