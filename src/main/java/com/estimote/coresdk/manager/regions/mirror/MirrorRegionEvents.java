/*
 * Gives RegionEvents mirror regions whose entries and exits update only the stored inside state
 * and report nothing further.
 */
package com.estimote.coresdk.manager.regions.mirror;

import com.estimote.coresdk.devices.model.MirrorBeacon;
import com.estimote.coresdk.manager.regions.RegionEvents;
import com.estimote.coresdk.monitoring.region.mirror.MirrorRegion;

import java.util.List;

public class MirrorRegionEvents extends RegionEvents<MirrorRegion, MirrorBeacon> {

    @Override
    protected boolean matches(MirrorRegion region, MirrorBeacon item) {
        // Every mirror matches every region, so a region counts as entered whenever the refresh
        // list is non-empty.
        return true;
    }

    @Override
    protected String identifierOf(MirrorRegion region) {
        return region.getIdentifier();
    }

    @Override
    protected void onChange(MirrorRegion region, List<MirrorBeacon> devices, boolean entered) {
    }
}
