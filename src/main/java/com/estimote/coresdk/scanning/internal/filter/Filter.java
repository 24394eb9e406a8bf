/*
 * Supplies the Android scan filters that one scan condition adds; an empty list adds none.
 */
package com.estimote.coresdk.scanning.internal.filter;

import android.bluetooth.le.ScanFilter;

import java.util.List;

public interface Filter {
    List<ScanFilter> getFilters();
}
