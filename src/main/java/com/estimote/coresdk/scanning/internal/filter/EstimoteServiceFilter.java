/*
 * Supplies a single scan filter that matches advertisements listing the 0xFE9A service UUID.
 * DefaultFilterFactory uses it for the location and telemetry frame types.
 */
package com.estimote.coresdk.scanning.internal.filter;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

class EstimoteServiceFilter implements Filter {

    private final static ParcelUuid ESTIMOTE_SERVICE_UUID = new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    @Override
    public List<ScanFilter> getFilters() {
        // Matches the advertised service UUID list, unlike MirrorFilter, which uses the same UUID
        // but checks service data.
        return Collections.singletonList(new ScanFilter.Builder().setServiceUuid(ESTIMOTE_SERVICE_UUID).build());
    }

    @Override
    public String toString() {
        return "EstimoteServiceFilter{}";
    }
}
