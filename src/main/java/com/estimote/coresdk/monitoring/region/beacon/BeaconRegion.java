/*
 * Holds a region's identifier and the filters that BeaconRegionKey.contains tests beacons against,
 * all set once in the constructor.
 */
package com.estimote.coresdk.monitoring.region.beacon;

import java.util.UUID;

/**
 * The iBeacons to look for: a UUID, major and minor, each null for any.
 */
public class BeaconRegion {
    /**
     * Serves as the key for equality in BeaconRegionKey and as the name under which ranging
     * results are reported.
     */
    private final String identifier;
    private final UUID proximityUUID;
    private final Integer major;
    private final Integer minor;

    public BeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getIdentifier() {
        return identifier;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        // Null parts print as null: region hall with no UUID, major 7 and no minor gives hall
        // null:7:null.
        return identifier + " " + proximityUUID + ":" + major + ":" + minor;
    }
}
