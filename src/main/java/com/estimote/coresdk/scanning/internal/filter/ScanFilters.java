/*
 * Holds a read-only list of ScanFilter objects, as built by a registry.
 */
package com.estimote.coresdk.scanning.internal.filter;

import android.bluetooth.le.ScanFilter;

import java.util.Collections;
import java.util.List;

public class ScanFilters {

    private final List<ScanFilter> filters;

    public ScanFilters() {
        this.filters = Collections.emptyList();
    }

    public ScanFilters(List<ScanFilter> filters) {
        // unmodifiableList wraps the passed list without copying it, so later changes to that list
        // show through. A null list throws NullPointerException.
        this.filters = Collections.unmodifiableList(filters);
    }

    public List<ScanFilter> getFilters() {
        return filters;
    }

}
