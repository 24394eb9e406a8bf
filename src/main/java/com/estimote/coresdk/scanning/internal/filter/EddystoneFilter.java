/*
 * Supplies one scan filter that matches any advertisement listing the Eddystone service UUID, with
 * no check on its data. It holds no state, so every call builds an equal filter.
 */
package com.estimote.coresdk.scanning.internal.filter;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

class EddystoneFilter implements Filter {

    private final static ParcelUuid EDDYSTONE_UUID = new ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));

    @Override
    public List<ScanFilter> getFilters() {
        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        // Only the UUID is matched, so every Eddystone frame kind passes alike.
        filterBuilder.setServiceUuid(EDDYSTONE_UUID);
        return Collections.singletonList(filterBuilder.build());
    }

    @Override
    public String toString() {
        return "EddystoneFilter{}";
    }
}
