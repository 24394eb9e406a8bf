/*
 * Carries one nearable advertisement's readings in final fields and derives the hardware and
 * firmware version strings from the decoded parts. Colour and category stay open for later
 * assignment. Equality and hashing rest on the identifier alone, so sets and maps keep one entry
 * per device, not one per reading.
 */
package com.estimote.coresdk.packet;

import com.estimote.coresdk.cloud.model.BeaconColor;
import com.estimote.coresdk.cloud.model.ItemCategory;
import com.estimote.coresdk.cloud.model.NearableLevel;
import com.estimote.coresdk.monitoring.region.beacon.BeaconRegion;

/**
 * A nearable's advertisement: its sensors, battery and firmware, with the colour and category the
 * cloud knows. Two nearables are equal when their identifiers are.
 */
public class Nearable implements BeaconPacket {

    public enum FirmwareType { APP, BOOTLOADER }

    public enum BatteryLevel { HIGH, MEDIUM, LOW, UNKNOWN }

    public final String identifier;
    public final BeaconRegion region;
    public final FirmwareType firmwareType;
    public final String hardwareVersion;
    public final String firmwareVersion;
    public final double temperature;
    public final int rssi;
    public final boolean isMoving;
    public final double pressure;
    public final double humidity;
    public final double ambientLight;
    public final long currentMotionStateDuration;
    public final long lastMotionStateDuration;
    public final BatteryLevel batteryLevel;
    public final NearableLevel power;
    /**
     * color and category are the only mutable fields, so they can be filled in after the nearable
     * is built.
     */
    public BeaconColor color;
    public ItemCategory category;

    public Nearable(String identifier, BeaconRegion region, FirmwareType firmwareType, String code,
                    String hardwareRegion, String variant, double temperature, int rssi, boolean isMoving,
                    double pressure, double humidity, double ambientLight, long currentMotionStateDuration,
                    long lastMotionStateDuration, BatteryLevel batteryLevel, NearableLevel power) {
        this.identifier = identifier;
        this.region = region;
        this.firmwareType = firmwareType;
        // Concatenated: code A with hardwareRegion B gives AB, and a null part prints as null.
        this.hardwareVersion = code + hardwareRegion;
        // variant alone becomes the firmware version.
        this.firmwareVersion = variant;
        this.temperature = temperature;
        this.rssi = rssi;
        this.isMoving = isMoving;
        this.pressure = pressure;
        this.humidity = humidity;
        this.ambientLight = ambientLight;
        this.currentMotionStateDuration = currentMotionStateDuration;
        this.lastMotionStateDuration = lastMotionStateDuration;
        this.batteryLevel = batteryLevel;
        this.power = power;
    }

    /**
     * A null firmwareType makes both this and isBootloaderFirmware return false.
     */
    public boolean isAppFirmware() {
        return firmwareType == FirmwareType.APP;
    }

    public boolean isBootloaderFirmware() {
        return firmwareType == FirmwareType.BOOTLOADER;
    }

    @Override
    public boolean equals(Object o) {
        // identifier must be non-null, and readings such as temperature and rssi play no part.
        return o instanceof Nearable && identifier.equals(((Nearable) o).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String describe() {
        // Temperature prints as a double, so 21 shows as 21.0.
        return "Nearable " + identifier + " " + temperature + " C moving " + isMoving + " rssi " + rssi;
    }
}
