/*
 * Adds to the Estimote telemetry parser a static check that a scan record's service data carries a
 * telemetry frame.
 */
package com.estimote.coresdk.parser;

import android.os.ParcelUuid;

import com.estimote.coresdk.beacon.scanning.parser.EstimoteTelemetryParser;
import com.estimote.coresdk.filter.device.DeviceRssiFilter;
import com.estimote.coresdk.scan.ScanRecord;

import java.util.UUID;

/**
 * The pipeline's Estimote telemetry parser.
 */
public class TelemetryParser extends EstimoteTelemetryParser {
    /**
     * A 16-bit UUID on the Bluetooth base, the form in which UuidUtils builds keys for 2-byte
     * service data.
     */
    private static final ParcelUuid SERVICE_UUID = new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    public TelemetryParser(DeviceRssiFilter filter, Callback listener) {
        super(filter, listener);
    }

    /** True when the record carries an Estimote telemetry frame (type 2). */
    public static boolean hasTelemetryFrame(ScanRecord record) {
        byte[] data = record.getServiceDataMap() != null ? record.getServiceData(SERVICE_UUID) : null;
        // Only the low nibble counts: a first byte of 0x22 passes and 0x21 does not, while missing
        // or empty data gives false.
        return data != null && data.length > 0 && (data[0] & 0x0f) == 0x02;
    }
}
