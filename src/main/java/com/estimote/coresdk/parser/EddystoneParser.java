/*
 * Accepts only advertisements that list the shown Eddystone service UUID, carry non-empty service
 * data under it, and whose raw record byte 11 has a high nibble of 3. Each accepted advertisement
 * becomes an EddystoneBeacon holding the device MAC, the filtered RSSI, a TX power byte and an
 * 8-byte instance id, all read at fixed offsets of the raw record. Anything else yields null,
 * which BeaconParser reports as unhandled.
 */
package com.estimote.coresdk.parser;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.estimote.coresdk.encoding.ByteArrays;
import com.estimote.coresdk.filter.device.DeviceRssiFilter;
import com.estimote.coresdk.identifier.MacAddress;
import com.estimote.coresdk.packet.EddystoneBeacon;
import com.estimote.coresdk.scan.ScanRecord;

import java.util.UUID;

public class EddystoneParser extends BeaconParser<EddystoneBeacon> {
    private static final ParcelUuid EDDYSTONE_SERVICE_UUID = new ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));

    @Override
    protected EddystoneBeacon parse(ScanResult sr) {
        return parseFrame(sr);
    }

    public EddystoneParser(DeviceRssiFilter filter, Callback<EddystoneBeacon> listener) {
        super(filter, listener);
    }

    protected EddystoneBeacon parseFrame(final ScanResult result) {
        return parseEddystone(result.device, result.rssi, result.scanRecord, result.timestamp);
    }

    public EddystoneBeacon parseEddystone(final BluetoothDevice btDevice, final int rssi, final ScanRecord scanRecord, long timestamp) {
        // The service check runs first and short-circuits on a null record, so hasEidFrame only
        // ever receives a non-null record here.
        if (!hasEddystoneService(scanRecord) || !hasEidFrame(scanRecord)) {
            return null;
        }

        MacAddress address = MacAddress.fromString(btDevice.getAddress());

        // Get TX Power
        byte txPower = scanRecord.getBytes()[12];

        // Get 8 bytes of the record starting at offset 13
        byte[] instanceId = ByteArrays.slice(scanRecord.getBytes(), 13, 8);

        // TX power and instance id come from fixed indexes of the whole raw record (bytes 12 and
        // 13 to 20), not from the service data array checked above.
        return new EddystoneBeacon(address,
                txPower, rssi, instanceId);
    }

    /**
     * @return true if ScanRecord contains Eddystone service
     */
    public boolean hasEddystoneService(final ScanRecord scanRecord) {
        return scanRecord != null
                // This checks whether a specified service is included in the advertisement
                && scanRecord.getServiceUuids() != null
                && scanRecord.getServiceUuids().contains(EDDYSTONE_SERVICE_UUID)
                && scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID) != null
                && scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID).length > 0;
    }

    /**
     * @return true if ScanRecord contains Eddystone frame with EID stored
     */
    public boolean hasEidFrame(final ScanRecord scanRecord) {
        // Only the high nibble is compared, so a byte of 0x30 or 0x3F passes and 0x20 fails.
        return (scanRecord.getBytes()[11] & 0xf0) == 0x30;
    }
}
