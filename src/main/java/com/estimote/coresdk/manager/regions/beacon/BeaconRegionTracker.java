/*
 * Plugs beacon region keys into ItemTracker: a beacon matches a key through
 * BeaconRegionKey.contains, and the reported identifier is the region's. Each sighting goes to the
 * tracker with a proximity computed from the beacon's RSSI and TX power.
 */
package com.estimote.coresdk.manager.regions.beacon;

import com.estimote.coresdk.analytics.Tracker;
import com.estimote.coresdk.common.util.time.Clock;
import com.estimote.coresdk.manager.proximity.Proximity;
import com.estimote.coresdk.manager.regions.ItemTracker;
import com.estimote.coresdk.packet.SecureBeaconRegion;

/**
 * Ranges iBeacons; each sighting in a tracked region is recorded with its proximity.
 */
public class BeaconRegionTracker extends ItemTracker<BeaconRegionKey, SecureBeaconRegion> {
    private final Tracker tracker;

    public BeaconRegionTracker(Clock clock, Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    protected boolean matches(BeaconRegionKey key, SecureBeaconRegion item) {
        return key.contains(item);
    }

    @Override
    protected String identifierOf(BeaconRegionKey key) {
        return key.region.getIdentifier();
    }

    @Override
    protected void onSighting(BeaconRegionKey key, SecureBeaconRegion item) {
        // Called once per matching tracked key, so a beacon inside two tracked regions is recorded
        // twice.
        tracker.trackDeviceProximity(item, Proximity.fromRssi(item.getRssi(), item.getTxPower()));
    }
}
