package com.estimote.coresdk.filter;

public class RssiFilterFactory {

    /**
     * Creates a filter of the given type.
     *
     * @param filterType          instance of FilterType enum
     * @param resetIntervalMillis reset interval of the filter state in milliseconds
     */
    public RssiFilter create(FilterType filterType, long resetIntervalMillis) {
        // A null filterType throws NullPointerException here. BASIC and any unlisted value fall
        // back to passthrough.
        switch (filterType) {
            case FAST_PREDICTIVE_VARIANCE:
                return new KalmanRssiFilter(resetIntervalMillis);
            case BASIC:
            default:
                return new PassthroughRssiFilter();
        }
    }

}
