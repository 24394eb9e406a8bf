package com.obmelia.drmagent.v2.internal.dash.exoplayer;

import android.content.Context;

import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DefaultDataSourceFactory;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.BasePlayerSource;

/**
 * The MPEG-DASH source. The player stand-in has no DASH media source, so preparing one reports the
 * format as not supported through the player's error path.
 */
public final class DashSource extends BasePlayerSource {

    public DashSource(Context context, DRMContentImpl content, DataSource.Factory dataSourceFactory,
            DefaultBandwidthMeter bandwidthMeter) {
        super(content, dataSourceFactory, context);
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    protected DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(context, bandwidthMeter, dataSourceFactory);
    }

    @Override
    protected void prepareSource() {
        throw new DRMAgentException("MPEG-DASH playback is not available", DRMError.NOT_SUPPORTED);
    }
}
