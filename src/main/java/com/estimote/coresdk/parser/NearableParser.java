/*
 * Decodes a BLE scan result into a Nearable packet. parse passes the record to isNearableRecord.
 * If the record qualifies, parseNearable reads fixed offsets of the 20-byte manufacturer block,
 * using one small helper per field. Several bytes are shared between fields: byte 12 feeds
 * temperature and voltage, byte 13 holds the motion flag, the charging flag and voltage bits, and
 * byte 19 gives both firmware type and level. Any record that fails a check yields null instead of
 * a packet.
 */
package com.estimote.coresdk.parser;

import com.estimote.coresdk.cloud.model.NearableLevel;
import com.estimote.coresdk.scan.ScanRecord;
import com.estimote.coresdk.internal.utils.bytes.ByteArray;
import com.estimote.coresdk.monitoring.region.beacon.BeaconRegion;
import com.estimote.coresdk.packet.Nearable;
import com.estimote.coresdk.filter.device.DeviceRssiFilter;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NearableParser extends BeaconParser {

  public NearableParser(DeviceRssiFilter filter, Callback listener) {
    super(filter, listener);
  }

    @Override protected Object parse(ScanResult scanResult) {
        return parseScanResult(scanResult);
    }

    protected Nearable parseScanResult(ScanResult scanResult) {
        return parseNearable(scanResult.scanRecord, scanResult.rssi);
    }

    private Nearable parseNearable(ScanRecord scanRecord, int rssi) {
        if (!isNearableRecord(scanRecord)) {
            return null;
        }
        // The 20-byte length checked by isNearableRecord keeps every index read below, 0 to 19, in
        // range; a first byte other than 0x01 still yields null.
        byte[] manufacturerData = scanRecord.getManufacturerSpecificData(0x015D);
        if (manufacturerData[0] != 0x01) {
            return null;
        }
        String identifier = ByteArray.wrap(manufacturerData, 1, 8).toHexString();
        BeaconRegion rangingRegion = buildIdentifier(identifier);
        Nearable.FirmwareType type = toFirmwareType(manufacturerData[19]);
        String code = mapCode(manufacturerData[9]);
        String region = mapRegion(manufacturerData[10]);
        String variant = mapVariant(manufacturerData[10]);
        double temperature = readTemperature(manufacturerData);
        boolean moving = isFlagSet(manufacturerData[13]);
        double pressure = scaleSensor(manufacturerData[14]);
        double humidity = scaleSensor(manufacturerData[15]);
        double ambientLight = scaleSensor(manufacturerData[16]);
        long timeSinceMovement = toSeconds(manufacturerData[17]);
        long timeSinceDiscovery = toSeconds(manufacturerData[18]);
        double batteryVoltage = readIdleVoltage(manufacturerData);
        double charginglVoltage = readChargingVoltage(manufacturerData);
        Nearable.BatteryLevel batteryLevel = toBatteryLevel(batteryVoltage, charginglVoltage);
        NearableLevel durationLevel = toLevel(manufacturerData[19]);
        return new Nearable(identifier, rangingRegion, type, code, region, variant, temperature, rssi, moving, pressure, humidity, ambientLight, timeSinceMovement, timeSinceDiscovery, batteryLevel, durationLevel);
    }

    /**
     * Returns false for a null record, a null UUID list or any record advertising a service UUID;
     * the block under key 0x015D must be exactly 20 bytes.
     */
    public static boolean isNearableRecord(ScanRecord scanRecord) {
        return scanRecord != null &&
                scanRecord.getServiceUuids() != null &&
                scanRecord.getServiceUuids().size() == 0 &&
                scanRecord.getManufacturerSpecificData(0x015D) != null &&
                scanRecord.getManufacturerSpecificData(0x015D).length == 20;
    }

    /**
     * The first 8 hex digits of the identifier become the low bits of a UUID whose high half is 0,
     * the next 4 the major and the rest the minor; "0123456789abcdef" gives 0x01234567, major
     * 35243, minor 52719.
     */
    private BeaconRegion buildIdentifier(String identifier) {
        return new BeaconRegion("nearable-" + identifier,
                new UUID(0, Long.parseLong(identifier.substring(0, 8), 16)),
                Integer.parseInt(identifier.substring(8, 12), 16),
                Integer.parseInt(identifier.substring(12), 16));
    }

    /**
     * Bytes 11 (low) and 12 (high) form a 16-bit value whose low 12 bits are shifted left 4,
     * putting the sign at bit 15 and leaving 8 fractional bits. Bytes 0x90, 0x01 give 400, then
     * 6400, then 25.0; bytes 0xF0, 0x0F give 0xFF00, which the negative branch turns into -1.0.
     * Positive results round up and negative ones round down, to three decimals.
     */
    private double readTemperature(byte[] manufacturerData) {
        int temperatureRaw = ((manufacturerData[12] & 0xFF) << 8) + (manufacturerData[11] & 0xFF);
        int temperature = ((temperatureRaw & 4095) << 4);
        if ((temperature & 0x8000) == 0) {
            return Math.ceil((temperature & 0xFFFF) / 256.0 * 1000) / 1000d;
        } else {
            return Math.floor(((temperature & 32767) - 32768) / 256.0 * 1000) / 1000d;
        }
    }

    /**
     * The byte is signed, so 0x40 gives 1000.0 but 0xFF gives -15.625.
     */
    private double scaleSensor(byte raw) {
        return raw * 15.625;
    }

    private double readIdleVoltage(byte[] manufacturerData) {
        if ((manufacturerData[13] & 128) != 0) {
            return 0;
        } else {
            return readBatteryVoltage(manufacturerData);
        }
    }

    private double readChargingVoltage(byte[] manufacturerData) {
        if ((manufacturerData[13] & 128) == 0) {
            return 0;
        } else {
            return readBatteryVoltage(manufacturerData);
        }
    }

    private double readBatteryVoltage(byte[] manufacturerData) {
        // Takes bits 4 to 13 of bytes 12 and 13, skipping the temperature nibble below and the two
        // flag bits above; a reading of 850 gives 2.99120..., rounded to 2.991.
        int raw = ((manufacturerData[13] & 0xFF) << 8) + (manufacturerData[12] & 0xFF);
        raw = ((raw >>> 4) & 1023);
        // 10-bit reading scaled against a 3.6 V reference
        double v = raw * 3.5999999999999996 / 1023.0;
        return Math.round(v * 1000) / 1000d;
    }

    /**
     * The idle voltage alone decides the level: 0, as when the charging bit is set, gives UNKNOWN,
     * and the 2.991 example gives HIGH.
     */
    private Nearable.BatteryLevel toBatteryLevel(double idleVoltage, double chargingVoltage) {
        if (idleVoltage >= 2.95) {
            return Nearable.BatteryLevel.HIGH;
        } else if (idleVoltage < 2.95 && idleVoltage >= 2.7) {
            return Nearable.BatteryLevel.MEDIUM;
        }else if(idleVoltage > 0){
            return Nearable.BatteryLevel.LOW;
        }else {
            return Nearable.BatteryLevel.UNKNOWN;
        }
    }

    private Nearable.FirmwareType toFirmwareType(byte raw) {
        boolean isApp = ((raw & 0x40) == 0x40);
        if (isApp) {
            return Nearable.FirmwareType.APP;
        } else {
            return Nearable.FirmwareType.BOOTLOADER;
        }
    }

    private String mapCode(byte raw) {
        switch (raw) {
            case 0x01: return "";
            case 0x02: return "";
            case 0x03: return "";
            case 0x04: return "";
            default:   return "";
        }
    }

    private String mapRegion(byte raw) {
        switch (raw) {
            case (byte) 0x81:  return "";
            case (byte) 0x82:  return "";
            default:    return "";
        }
    }

    private String mapVariant(byte raw) {
        switch (raw) {
            case 0x01:  return "";
            default:    return "";
        }
    }

    private NearableLevel toLevel(byte raw) {
        switch ((byte) (raw & 0x0F)) {
            case 0x00: return NearableLevel.LEVEL_1;
            case 0x01: return NearableLevel.LEVEL_2;
            case 0x02: return NearableLevel.LEVEL_3;
            case 0x03: return NearableLevel.LEVEL_7;
            case 0x04: return NearableLevel.LEVEL_5;
            case 0x05: return NearableLevel.LEVEL_6;
            case 0x06: return NearableLevel.LEVEL_4;
            case 0x07: return NearableLevel.LEVEL_8;
            default: return NearableLevel.LEVEL_4;
        }
    }

    /**
     * The top two bits pick the unit and the low six give a count from 0 to 63; masking with 3 is
     * needed because the byte is sign-extended before the shift. 0x85 gives 5 hours, 18000
     * seconds; 0xE5 gives count 37, which means 5 weeks, 3024000 seconds.
     */
    private long toSeconds(byte raw) {
        byte unit = (byte) ((raw >>> 6) & 3);
        byte value = (byte) (raw & 0x3F);
        switch (unit) {
            case 0x00:
                return value;
            case 0x01:
                return TimeUnit.MINUTES.toSeconds(value);
            case 0x02:
                return TimeUnit.HOURS.toSeconds(value);
            default:
                // values from 32 upwards count weeks
                return value < 32 ? TimeUnit.DAYS.toSeconds(value) : TimeUnit.DAYS.toSeconds(value - 32) * 7L;
        }
    }

    private boolean isFlagSet(byte flags) {
        return ((flags & 0x40) == 0x40);
    }

}
