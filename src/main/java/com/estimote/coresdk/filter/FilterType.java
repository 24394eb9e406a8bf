package com.estimote.coresdk.filter;

/**
 * Any value other than FAST_PREDICTIVE_VARIANCE gets the passthrough filter from
 * RssiFilterFactory.
 */
public enum FilterType {
    /**
     * Kalman-style filter that follows changes of the signal.
     */
    FAST_PREDICTIVE_VARIANCE,

    /**
     * Passthrough filter that applies no changes to RSSI values at all.
     */
    BASIC,
}
