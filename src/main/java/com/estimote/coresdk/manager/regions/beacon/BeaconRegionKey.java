/*
 * Wraps a beacon region so it can test scanned beacons against the region's filters, and so it can
 * serve as a set or map key identified only by the region's identifier.
 */
package com.estimote.coresdk.manager.regions.beacon;

import com.estimote.coresdk.monitoring.region.beacon.BeaconRegion;
import com.estimote.coresdk.packet.SecureBeaconRegion;

public class BeaconRegionKey {
    public final BeaconRegion region;

    public BeaconRegionKey(BeaconRegion region) {
        this.region = region;
    }

    /** True when the beacon's UUID, major and minor fall within the region. */
    public boolean contains(SecureBeaconRegion beacon) {
        // Example: a region with UUID u, major 5 and minor null contains beacon u:5:9 but not
        // u:6:9.
        return (region.getProximityUUID() == null || region.getProximityUUID().equals(beacon.getProximityUUID()))
                && (region.getMajor() == null || region.getMajor().equals(beacon.getMajor()))
                && (region.getMinor() == null || region.getMinor().equals(beacon.getMinor()));
    }

    @Override
    public boolean equals(Object o) {
        // Filters are ignored, so keys for two regions that share an identifier are equal.
        return o instanceof BeaconRegionKey && region.getIdentifier().equals(((BeaconRegionKey) o).region.getIdentifier());
    }

    @Override
    public int hashCode() {
        return region.getIdentifier().hashCode();
    }
}
