/*
 * Supplies one scan filter keyed on manufacturer ID 0x015D alone.
 */
package com.estimote.coresdk.scanning.internal.filter;

import android.bluetooth.le.ScanFilter;

import java.util.Collections;
import java.util.List;

class NearableFilter implements Filter {

    @Override
    public List<ScanFilter> getFilters() {
        return Collections.singletonList(buildNearableFilter());
    }

    private ScanFilter buildNearableFilter() {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // The empty array means no payload bytes are compared, so any advertisement carrying
        // manufacturer data under this ID matches.
        builder.setManufacturerData(0x015D, new byte[0]);
        return builder.build();
    }

    @Override
    public String toString() {
        return "NearableFilter{}";
    }
}
