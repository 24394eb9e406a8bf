package com.estimote.coresdk.filter;

/**
 * Dummy filter that passes through the RSSI value as-is.
 */
class PassthroughRssiFilter implements RssiFilter {
    @Override
    public int filter(int rssi, long timestamp) {
        // The timestamp is ignored, so nothing is kept between calls.
        return rssi;
    }
}
