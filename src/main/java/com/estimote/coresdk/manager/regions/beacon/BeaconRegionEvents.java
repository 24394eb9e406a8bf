/*
 * Watches iBeacon regions, matching scanned beacons by UUID, major and minor, and records each
 * change with the tracker as an ENTER or EXIT event for the beacons passed in.
 */
package com.estimote.coresdk.manager.regions.beacon;

import com.estimote.coresdk.analytics.Tracker;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.manager.regions.RegionEvents;
import com.estimote.coresdk.monitoring.region.beacon.BeaconRegion;
import com.estimote.coresdk.packet.SecureBeaconRegion;

import java.util.List;

/**
 * Watches iBeacon regions; entries and exits are recorded for the beacons concerned.
 */
public class BeaconRegionEvents extends RegionEvents<BeaconRegion, SecureBeaconRegion> {
    private final Tracker tracker;

    public BeaconRegionEvents(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    protected boolean matches(BeaconRegion region, SecureBeaconRegion item) {
        // A fresh key wraps the region on every call, and a null UUID, major or minor in the
        // region matches any value.
        return new BeaconRegionKey(region).contains(item);
    }

    @Override
    protected String identifierOf(BeaconRegion region) {
        return region.getIdentifier();
    }

    @Override
    protected void onChange(BeaconRegion region, List<SecureBeaconRegion> devices, boolean entered) {
        // The flag picks ENTER or EXIT, and the list is whatever refresh found for this region.
        tracker.trackDevices(devices, entered ? EventType.ENTER : EventType.EXIT);
    }
}
