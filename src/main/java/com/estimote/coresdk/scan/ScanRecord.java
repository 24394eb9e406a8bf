/*
 * Parses a raw advertisement once into its flags, UUID list, name and the manufacturer and service
 * data maps, then serves them through getters. The constructor is private, so parseFromBytes is
 * the only way in, and it returns null for null or malformed bytes. Field payloads are copied out
 * of the raw array, which itself is kept as given.
 */
package com.estimote.coresdk.scan;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One advertisement, split into its fields: flags, service UUIDs, local name, manufacturer data by
 * company id and service data by service UUID. The raw bytes stay readable too.
 */
public class ScanRecord {

    private final byte[] bytes;
    /**
     * -1 when the record has no flags field.
     */
    private final int advertiseFlags;
    private final List<ParcelUuid> serviceUuids;
    private final Map<Integer, byte[]> manufacturerData;
    private final Map<ParcelUuid, byte[]> serviceData;
    private final String deviceName;

    private ScanRecord(byte[] bytes, int advertiseFlags, List<ParcelUuid> serviceUuids,
                       Map<Integer, byte[]> manufacturerData, Map<ParcelUuid, byte[]> serviceData, String deviceName) {
        this.bytes = bytes;
        this.advertiseFlags = advertiseFlags;
        this.serviceUuids = serviceUuids;
        this.manufacturerData = manufacturerData;
        this.serviceData = serviceData;
        this.deviceName = deviceName;
    }

    /**
     * Reads the length-type-value structures of an advertisement; a malformed record gives null.
     */
    public static ScanRecord parseFromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int flags = -1;
        String name = null;
        List<ParcelUuid> uuids = new ArrayList<>();
        // Manufacturer data keeps field order, and service data does not. A repeated company id or
        // service UUID keeps the last field.
        Map<Integer, byte[]> manufacturer = new LinkedHashMap<>();
        Map<ParcelUuid, byte[]> services = new HashMap<>();
        int pos = 0;
        try {
            while (pos < bytes.length) {
                // The length byte counts the type byte plus the data, and masking with 0xff reads
                // it as 0 to 255.
                int length = bytes[pos++] & 0xff;
                // A zero length ends parsing and keeps what was read, so trailing zero padding is
                // harmless.
                if (length == 0) {
                    break;
                }
                int type = bytes[pos] & 0xff;
                // pos now points at the type byte, so the field ends at pos + length. Example: 02
                // 01 06 gives length 2, type 1, data 06 and flags 6, and pos 3 ends the loop.
                if (pos + length > bytes.length) {
                    return null;
                }
                byte[] data = Arrays.copyOfRange(bytes, pos + 1, pos + length);
                switch (type) {
                    case 0x01:
                        // An empty flags field throws on data[0], and the catch returns null.
                        flags = data[0] & 0xff;
                        break;
                    case 0x02: case 0x03:
                        addUuids(uuids, data, 2);
                        break;
                    case 0x04: case 0x05:
                        addUuids(uuids, data, 4);
                        break;
                    case 0x06: case 0x07:
                        addUuids(uuids, data, 16);
                        break;
                    case 0x08: case 0x09:
                        name = new String(data, "UTF-8");
                        break;
                    case 0x16: case 0x20: case 0x21:
                        // The UUID prefix is 2, 4 or 16 bytes, and the rest is the service
                        // payload.
                        int uuidLength = type == 0x16 ? 2 : type == 0x20 ? 4 : 16;
                        services.put(UuidUtils.fromBytes(Arrays.copyOf(data, uuidLength)),
                                Arrays.copyOfRange(data, uuidLength, data.length));
                        break;
                    case 0xff:
                        // The company id is the first two bytes, little endian: 34 12 gives
                        // 0x1234.
                        manufacturer.put((data[0] & 0xff) | ((data[1] & 0xff) << 8),
                                Arrays.copyOfRange(data, 2, data.length));
                        break;
                    default:
                        break;
                }
                pos += length;
            }
        } catch (Exception e) {
            return null;
        }
        return new ScanRecord(bytes, flags, uuids, manufacturer, services, name);
    }

    private static void addUuids(List<ParcelUuid> uuids, byte[] data, int size) {
        // Only whole UUIDs are read: 5 bytes at size 2 give two UUIDs and drop the last byte.
        for (int i = 0; i + size <= data.length; i += size) {
            uuids.add(UuidUtils.fromBytes(Arrays.copyOfRange(data, i, i + size)));
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getAdvertiseFlags() {
        return advertiseFlags;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Map<Integer, byte[]> getManufacturerDataMap() {
        return manufacturerData;
    }

    public byte[] getManufacturerData(int companyId) {
        // null when no field had this company id.
        return manufacturerData.get(companyId);
    }

    public byte[] getManufacturerSpecificData(int companyId) {
        return getManufacturerData(companyId);
    }

    public Map<ParcelUuid, byte[]> getServiceDataMap() {
        return serviceData;
    }

    public byte[] getServiceData(ParcelUuid uuid) {
        return serviceData.get(uuid);
    }
}
