package com.estimote.coresdk.filter.device;

import com.estimote.coresdk.filter.FilterType;

/**
 * filterType always stays FAST_PREDICTIVE_VARIANCE, because only the constructor sets it.
 */
public class DeviceFilterBuilder {

    // setup default filter mode
    private static final FilterType defaultFilterType = FilterType.FAST_PREDICTIVE_VARIANCE;

    private long timeoutMillis;
    private FilterType filterType;
    private CacheMode cacheMode;

    /**
     * Builds device filters for the given cache mode.
     */
    public DeviceFilterBuilder(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        // The default reset interval is 5000 ms, which the Kalman filter turns into 5.0 s.
        this.timeoutMillis = 5000;
        this.filterType = defaultFilterType;
    }

    /**
     * Filter RSSI might reset its values when data comes in too late
     *
     * @param timeoutMillis value in milliseconds
     * @return DeviceFilterBuilder
     */
    public DeviceFilterBuilder withTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public DeviceRssiFilter build() {
        DeviceRssiFilter deviceFilter;
        // Only SIMPLE_CACHE keeps per-device filter state. Every other mode, including NO_CACHE,
        // passes RSSI through. A null cacheMode throws here.
        switch (cacheMode) {
            case SIMPLE_CACHE:
                deviceFilter = new CachingDeviceRssiFilter(timeoutMillis, filterType);
                break;
            default:
                deviceFilter = new PassthroughDeviceFilter();
                break;
        }

        return deviceFilter;
    }
}
