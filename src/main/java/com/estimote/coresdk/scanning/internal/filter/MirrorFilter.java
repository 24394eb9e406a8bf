/*
 * Supplies one scan filter that matches advertisements whose service data for the 0xFE9A UUID
 * starts with the byte 0x06.
 */
package com.estimote.coresdk.scanning.internal.filter;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

class MirrorFilter implements Filter {

    private final static ParcelUuid MIRROR_UUID = new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    @Override
    public List<ScanFilter> getFilters() {
        return Collections.singletonList(buildMirrorFilter());
    }

    private static ScanFilter buildMirrorFilter() {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // Without a mask Android compares these bytes as a prefix, so longer service data
        // beginning with 0x06 also matches.
        builder.setServiceData(MIRROR_UUID, new byte[] { 0x06 });
        return builder.build();
    }

    @Override
    public String toString() {
        return "MirrorFilter{}";
    }
}
