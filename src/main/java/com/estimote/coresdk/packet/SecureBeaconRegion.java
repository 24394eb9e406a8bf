/*
 * Represents an iBeacon both as scanned and as resolved by the cloud. Two public constructors feed
 * one private one and leave the other source's fields empty. It serves as a packet for the
 * pipeline and as a Region for ranging reports.
 */
package com.estimote.coresdk.packet;

import com.estimote.coresdk.devices.model.Region;
import com.estimote.coresdk.identifier.MacAddress;

import java.util.UUID;

/**
 * An iBeacon: seen in a scan (with address, TX power and RSSI) or resolved by the cloud (with the
 * region's identifier, options and tag). Equal when UUID, major and minor are.
 */
public class SecureBeaconRegion implements BeaconPacket, Region {
    private final UUID uuid;
    private final Integer major;
    private final Integer minor;
    private final MacAddress macAddress;
    private final int txPower;
    private final int rssi;
    private final String identifier;
    private final Object options;
    private final String tag;

    public SecureBeaconRegion(UUID uuid, MacAddress macAddress, Integer major, Integer minor, int txPower, int rssi) {
        // The scan form names itself by its MAC address string, and a null address leaves the
        // identifier null.
        this(uuid, macAddress, major, minor, txPower, rssi,
                macAddress == null ? null : macAddress.asString(), null, null);
    }

    public SecureBeaconRegion(UUID uuid, String identifier, Integer major, Integer minor, Object options, String tag) {
        // The cloud form has no address, and its TX power and RSSI are 0.
        this(uuid, null, major, minor, 0, 0, identifier, options, tag);
    }

    private SecureBeaconRegion(UUID uuid, MacAddress macAddress, Integer major, Integer minor, int txPower,
                               int rssi, String identifier, Object options, String tag) {
        this.uuid = uuid;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
        this.identifier = identifier;
        this.options = options;
        this.tag = tag;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the same value as getUuid, under the name that BeaconRegionKey.contains reads.
     */
    public UUID getProximityUUID() {
        return uuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Object getOptions() {
        return options;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SecureBeaconRegion)) {
            return false;
        }
        SecureBeaconRegion other = (SecureBeaconRegion) o;
        // Through eq, a null part equals only null.
        return eq(uuid, other.uuid) && eq(major, other.major) && eq(minor, other.minor);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Matches equals by mixing the same three parts, with null counted as 0 and int overflow
        // wrapping. Example: no UUID, major 1 and minor 2 give 0 + 31 + 2 = 33.
        return (uuid == null ? 0 : uuid.hashCode()) * 31 * 31 + (major == null ? 0 : major) * 31
                + (minor == null ? 0 : minor);
    }

    @Override
    public String describe() {
        // rssi is 0 for the cloud form.
        return "iBeacon " + uuid + ":" + major + ":" + minor + " rssi " + rssi;
    }
}
