/*
 * Holds scan callbacks in insertion order, dropping duplicates; matches asks each in turn, stops
 * at the first that returns true, and returns false when none do or the set is empty.
 */
package com.estimote.coresdk.parser;

import java.util.LinkedHashSet;
import java.util.Set;

public class ScanFilterSet {

    private Set<ScanCallback> filters;

    public ScanFilterSet(int size) {
        this.filters = new LinkedHashSet<ScanCallback>(size);
    }

    public void addFilter(ScanCallback filter) {
        filters.add(filter);
    }

    public boolean matches(ScanResult scanResult) {
        for (ScanCallback filter : filters) {
            if (filter.handleScan(scanResult)) {
                return true;
            }
        }
        return false;
    }

}
