/*
 * Plugs mirror region keys into ItemTracker and names each key by its region's identifier. Because
 * matches always returns true, a refresh hands the whole device list to the scan service once per
 * tracked region.
 */
package com.estimote.coresdk.manager.regions.mirror;

import com.estimote.coresdk.common.util.time.Clock;
import com.estimote.coresdk.devices.model.MirrorBeacon;
import com.estimote.coresdk.manager.regions.ItemTracker;

/**
 * Ranges mirrors: every mirror belongs to every mirror region.
 */
public class MirrorRegionTracker extends ItemTracker<MirrorRegionKey, MirrorBeacon> {

    public MirrorRegionTracker(Clock clock) {
    }

    @Override
    protected boolean matches(MirrorRegionKey key, MirrorBeacon item) {
        return true;
    }

    @Override
    protected String identifierOf(MirrorRegionKey key) {
        return key.region.getIdentifier();
    }
}
