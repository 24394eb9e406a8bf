package com.estimote.coresdk.scanning.internal.filter;

import android.bluetooth.le.ScanFilter;

import java.util.Collections;
import java.util.List;

/**
 * Adds no scan filter: what it stands for is picked out after the scan.
 */
class DebugFilterPlaceholder implements Filter {

    @Override
    public List<ScanFilter> getFilters() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "DebugFilterPlaceholder{}";
    }
}
