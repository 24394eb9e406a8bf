/*
 * Turns one beacon region into Android BLE scan filters. getFilters returns up to two filters. The
 * first is a name-and-service-data filter, added when the region sets none of UUID, major and
 * minor. The second is a manufacturer-data filter built from whichever leading identifiers are
 * set, added unless the region is an UnfilterableBeaconRegion. The region is fixed at
 * construction, and each call builds fresh ScanFilter objects.
 */
package com.estimote.coresdk.scanning.internal.filter;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.monitoring.region.beacon.BeaconRegion;
import com.estimote.coresdk.monitoring.region.beacon.UnfilterableBeaconRegion;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

class BeaconRegionFilter implements Filter {

    private static final ParcelUuid DEVICE_INFO_UUID = ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    private final BeaconRegion region;

    public BeaconRegionFilter(BeaconRegion region) {
        // Failing here means getFilters never has to handle a null region.
        Preconditions.checkNotNull(region, "Beacon region cannot be null");
        this.region = region;
    }

    @Override
    public List<ScanFilter> getFilters() {
        List<ScanFilter> filters = new LinkedList<>();
        // A region with no identifiers gets the extra name filter. So an unfilterable region
        // without identifiers yields only that filter, and an unfilterable region with identifiers
        // yields an empty list.
        if(region.getProximityUUID() == null && region.getMajor() == null && region.getMinor() == null) {
            filters.add(buildNameAndServiceFilter());
        }

        if(!(region instanceof UnfilterableBeaconRegion)) {
            filters.add(buildRegionFilter(region));
        }

        return filters;
    }

    /**
     * Matches devices named "estimote" that advertise service data for the device information service.
     */
    private static ScanFilter buildNameAndServiceFilter() {
        return new ScanFilter.Builder()
                .setDeviceName("estimote")
                .setServiceData(DEVICE_INFO_UUID,
                        // data
                        new byte[7],
                        // mask
                        new byte[7])
                .build();
    }

    private static ScanFilter buildRegionFilter(BeaconRegion region) {
        ScanFilter.Builder builder = new ScanFilter.Builder();

        // The payload is assembled in memory and then handed over as manufacturer data.
        ByteArrayOutputStream dataWoutS = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(dataWoutS);

        try {
            // iBeacon type.
            dataOutputStream.write(0x02);
            // Length of the remaining iBeacon data.
            dataOutputStream.write(0x15);

            // Identifiers are written as a prefix: major follows only a UUID, and minor follows
            // only a major. A region with a minor but no major therefore contributes the UUID
            // alone. With all three set the payload is 2 + 16 + 2 + 2 = 22 bytes; with no UUID it
            // is just the two header bytes.
            if (region.getProximityUUID() != null) {
                // Sixteen big-endian bytes: the high 64 bits, then the low 64 bits.
                ByteBuffer uuidBuf = ByteBuffer.allocate(16);
                uuidBuf.putLong(region.getProximityUUID().getMostSignificantBits());
                uuidBuf.putLong(region.getProximityUUID().getLeastSignificantBits());
                dataOutputStream.write(uuidBuf.array());

                if (region.getMajor() != null) {
                    // writeShort keeps the low 16 bits in big-endian order.
                    dataOutputStream.writeShort(region.getMajor());
                    if (region.getMinor() != null) {
                        dataOutputStream.writeShort(region.getMinor());
                    }
                }
            }
        } catch (IOException e) {
            // If writing fails, the filter is still built from whatever bytes were already
            // written.
            e.printStackTrace();
        }

        // No mask is passed, so Android compares these bytes as a prefix of the advertised
        // manufacturer data for this ID.
        builder.setManufacturerData(0x004C, dataWoutS.toByteArray());
        builder.build();
        return builder.build();
    }

    @Override
    public String toString() {
        return "BeaconRegionFilter{" +
                "region=" + region +
                '}';
    }

}
