/*
 * Turns a BLE scan record carrying service data under EDDYSTONE_UUID into an EddystonePacket for
 * one of four frame kinds, or returns null. parse hands off to parseScanResult, which unpacks the
 * ScanResult into parseRecord. parseRecord first requires the service to be present with non-empty
 * data and reads TX power from service-data byte 1. It then tests the UID, URL, TLM and EID frame
 * kinds in that order and keeps the first match. UID and TLM fields come from fixed offsets in the
 * raw record bytes, and the TLM packet carries TX power 0; URL and EID read the service data
 * instead.
 */
package com.estimote.coresdk.beacon.scanning.parser;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.estimote.coresdk.identifier.MacAddress;
import com.estimote.coresdk.beacon.packet.EddystonePacket;
import com.estimote.coresdk.beacon.packet.EddystoneTelemetry;
import com.estimote.coresdk.filter.device.DeviceRssiFilter;
import com.estimote.coresdk.parser.BeaconParser;
import com.estimote.coresdk.parser.ScanResult;
import com.estimote.coresdk.ble.scan.BitUtils;
import com.estimote.coresdk.scan.ScanRecord;
import com.estimote.coresdk.ble.util.bytes.ByteSlice;
import com.estimote.coresdk.internal.utils.bytes.ByteArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EddystoneParser extends BeaconParser {

    //--------------------------------------------------------------------
    // EDDYSTONE CONSTANT PARAMETERS
    //--------------------------------------------------------------------
    private static final ParcelUuid EDDYSTONE_UUID = new ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));

    /**
     * Maps a URL body byte to its expanded domain ending. Codes 0x00-0x06 add a trailing slash and
     * 0x07-0x0d do not. decodeUrlBody copies any byte absent here into the URL as a character.
     */
    private static final Map<Byte, String> URL_SUFFIXES;
    static {
        HashMap<Byte, String> map = new HashMap<Byte, String>();
        map.put((byte) 0x00, ".com/");
        map.put((byte) 0x01, ".org/");
        map.put((byte) 0x02, ".edu/");
        map.put((byte) 0x03, ".net/");
        map.put((byte) 0x04, ".info/");
        map.put((byte) 0x05, ".biz/");
        map.put((byte) 0x06, ".gov/");
        map.put((byte) 0x07, ".com");
        map.put((byte) 0x08, ".org");
        map.put((byte) 0x09, ".edu");
        map.put((byte) 0x0a, ".net");
        map.put((byte) 0x0b, ".info");
        map.put((byte) 0x0c, ".biz");
        map.put((byte) 0x0d, ".gov");

        URL_SUFFIXES = Collections.unmodifiableMap(map);
    }

    private static final Map<Byte, String> URL_PREFIXES;
    static {
        HashMap<Byte, String> map = new HashMap<Byte, String>();
        map.put((byte) 0x00, "http://www.");
        map.put((byte) 0x01, "https://www.");
        map.put((byte) 0x02, "http://");
        map.put((byte) 0x03, "https://");

        URL_PREFIXES = Collections.unmodifiableMap(map);
    }

    //--------------------------------------------------------------------
    // EDDYSTONE PARSING
    //--------------------------------------------------------------------
    @Override
    public Object parse(ScanResult scanResult) {
        return parseScanResult(scanResult);
    }

    public EddystoneParser(DeviceRssiFilter filter, BeaconParser.Callback callback) {
        super(filter, callback);
    }

    /**
     * Pulls the device, RSSI, record and timestamp out of the ScanResult; the result is null when
     * the record holds no recognised frame.
     */
    public EddystonePacket parseScanResult(ScanResult scanResult) {
        return parseRecord(scanResult.device, scanResult.rssi, scanResult.scanRecord, scanResult.timestamp);
    }

    /**
     * True only when the record lists the service UUID and also carries non-empty service data for
     * it; a null record gives false. The frame tests rely on this to read service-data byte 0
     * without their own length check.
     */
    public static boolean hasEddystoneService(ScanRecord record) {
        return record != null
                && record.getServiceUuids() != null
                && record.getServiceUuids().contains(EDDYSTONE_UUID)
                && record.getServiceData(EDDYSTONE_UUID) != null
                && record.getServiceData(EDDYSTONE_UUID).length > 0;
    }

    public EddystonePacket parseRecord(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestamp) {
        // Check if record has Eddystone signature
        if (!hasEddystoneService(scanRecord)) {
            return null;
        }

        // Read TX power byte
        byte[] serviceData = scanRecord.getServiceData(EDDYSTONE_UUID);
        // Byte 0 is the frame type and byte 1 the TX power, so a one-byte payload cannot be
        // parsed.
        if (serviceData.length < 2) {
            return null;
        }
        byte txPower = serviceData[1];

        // Detect frame type and return corresponding model
        if (isUidFrame(scanRecord)) {

            // UID fields come from the raw advertisement, not the service data: 10 namespace bytes
            // start at offset 13 and 6 instance bytes at 23. The record must therefore reach index
            // 28, hence the 29-byte minimum.
            byte[] recordBytes = scanRecord.getBytes();
            if (recordBytes == null || recordBytes.length < 29) {
                return null;
            }

            // Read appropriate bytes from scan response
            byte[] namespace = ByteSlice.of(scanRecord.getBytes(), 13, 10).toArray();
            byte[] instance = ByteSlice.of(scanRecord.getBytes(), 23, 6).toArray();

            // Return UID frame
            return new EddystonePacket(
                    MacAddress.fromString(device.getAddress()), txPower, rssi,
                    namespace, instance,
                    null,
                    null,
                    null,
                    null
            );

        } else if (isUrlFrame(scanRecord)) {

            // Return URL frame
            return new EddystonePacket(
                    MacAddress.fromString(device.getAddress()), txPower, rssi,
                    null, null,
                    buildUrl(scanRecord),
                    null,
                    null,
                    null
            );

        } else if (isTlmFrame(scanRecord)) {

            // Return TLM frame
            return new EddystonePacket(
                    MacAddress.fromString(device.getAddress()), 0, rssi,
                    null, null,
                    null,
                    timestamp,
                    toTelemetry(scanRecord),
                    null
            );

        } else if (isEidFrame(serviceData)) {

            // Return EID frame: the 8-byte ephemeral id follows the TX power
            return new EddystonePacket(
                    MacAddress.fromString(device.getAddress()), txPower, rssi,
                    null, null,
                    null,
                    timestamp,
                    null,
                    ByteArray.wrap(ByteSlice.of(serviceData, 2, 8).toArray())
            );
        }

        // No frame type match
        return null;
    }

    //--------------------------------------------------------------------
    // FRAME
    //--------------------------------------------------------------------
    private boolean isTlmFrame(ScanRecord record) {
        // Unlike the other tests, the TLM type is read from raw record byte 11. It needs 25 bytes
        // because toTelemetry reads up to index 24.
        byte[] bytes = record.getBytes();
        return bytes != null && bytes.length >= 25 && (bytes[11] & 0xf0) == 0x20;
    }

    private boolean isEidFrame(byte[] serviceData) {
        // An EID frame needs the type byte, the TX power byte and 8 ephemeral-id bytes, 10 in
        // total. Only the high nibble of byte 0 is compared, so 0x30 through 0x3f all match.
        return serviceData.length >= 10 && (serviceData[0] & 0xf0) == 0x30;
    }

    private boolean isUidFrame(ScanRecord record) {
        byte[] rawData = record.getServiceData(EDDYSTONE_UUID);
        // rawData[0] exists here because parseRecord calls this only after hasEddystoneService has
        // confirmed non-empty service data. Any type byte from 0x00 to 0x0f counts as UID.
        return rawData != null && (rawData[0] & 0xf0) == 0x00;
    }

    private boolean isUrlFrame(ScanRecord record) {
        byte[] rawData = record.getServiceData(EDDYSTONE_UUID);
        return rawData != null && (rawData[0] & 0xf0) == 0x10;
    }

    //--------------------------------------------------------------------
    // FRAME URL
    //--------------------------------------------------------------------
    public static String buildUrl(ScanRecord record) {
        // A URL frame needs the type, TX power and scheme bytes before any body, so shorter
        // service data yields an empty string.
        if (record.getServiceData(EDDYSTONE_UUID).length < 3) {
            return "";
        }
        byte prefix = (byte) (record.getServiceData(EDDYSTONE_UUID)[2] & 0xff);
        String output = expandPrefix((byte) (prefix & 0x0f));
        output += decodeUrlBody(record.getServiceData(EDDYSTONE_UUID), 3);
        return output;
    }

    public static String expandPrefix(byte prefix) {
        String value = URL_PREFIXES.get(prefix);

        if (value == null) {
            value = "http://";
        }

        return value;
    }

    public static String decodeUrlBody(byte[] data, int offset) {
        StringBuilder stringBuilder = new StringBuilder();

        // Each byte from offset onward is looked up in the suffix table first. A match appends the
        // expansion; otherwise the byte is appended as a character, so bytes 0x00-0x0d never
        // appear literally.
        for (int i = offset; i < data.length; i++) {
            int byteCount = (data[i]) & 0xff;
            String contractedUri = expandSuffix((byte) byteCount);
            if (contractedUri != null) {
                stringBuilder.append(contractedUri);
            } else {
                stringBuilder.append((char) data[i]);
            }
        }
        return stringBuilder.toString();
    }

    public static String expandSuffix(byte suffix) {
        // Returns null for any byte outside 0x00-0x0d, which decodeUrlBody then treats as a
        // literal character.
        return URL_SUFFIXES.get(suffix);
    }

    //--------------------------------------------------------------------
    // FRAME TELEMETRY
    //--------------------------------------------------------------------
    private EddystoneTelemetry toTelemetry(ScanRecord record) {
        // Reads four big-endian fields at fixed raw-record offsets. The first is an unsigned
        // 16-bit value at 13. The second is a 16-bit value at 15 passed through BitUtils.toSigned
        // and divided by 256, so a positive 6272 (0x1880) gives 24.5. Last come a 32-bit value at
        // 17 and a 32-bit value at 21 multiplied by 100.
        return new EddystoneTelemetry(
                readUInt16(record.getBytes(), 13),
                BitUtils.toSigned(readUInt16(record.getBytes(), 15), 16) / 256.0,
                readUInt32(record.getBytes(), 17),
                readUInt32(record.getBytes(), 21) * 100L
        );
    }

    /**
     * Combines four bytes most-significant first; for example, 00 00 01 02 gives 258.
     */
    private int readUInt32(byte[] data, int offset) {
        return (
                (unsigned(data[offset]) << 24) +
                        (unsigned(data[offset + 1]) << 16) +
                        (unsigned(data[offset + 2]) << 8) +
                        unsigned(data[offset + 3])
        );
    }

    private int readUInt16(byte[] data, int offset) {
        // Big-endian: data[offset] is the high byte, so 01 2C gives 300.
        return (unsigned(data[offset + 1]) + (unsigned(data[offset]) << 8));
    }

    private int unsigned(byte someByte) {
        // Masks off sign extension so that 0xFF reads as 255 rather than -1.
        return someByte & 0xFF;
    }
}
