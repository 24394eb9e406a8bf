package com.estimote.coresdk.monitoring.region.beacon;

import java.util.UUID;

/**
 * A beacon region no scan filter can express; its beacons are picked out after the scan.
 */
public class UnfilterableBeaconRegion extends BeaconRegion {

    public UnfilterableBeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        super(identifier, proximityUUID, major, minor);
    }
}
