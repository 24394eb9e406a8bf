/*
 * A registry that ignores every add and remove and always reports no filters.
 * FilterRegistryFactory hands it out below Lollipop.
 */
package com.estimote.coresdk.scanning.internal.filter;

import com.estimote.coresdk.monitoring.region.beacon.BeaconRegion;
import com.estimote.coresdk.monitoring.region.mirror.MirrorRegion;
import com.estimote.coresdk.protocol.packet.FrameType;

class NoOpFilterRegistry implements FilterRegistry {

    @Override
    public ScanFilters getFilters() {
        // A new empty ScanFilters is returned on each call, so the filter list is always empty.
        return new ScanFilters();
    }

    @Override
    public void addRegion(BeaconRegion region) {}

    @Override
    public void addRegion(MirrorRegion region) {}

    @Override
    public void addFrameType(FrameType frameType) {}

    @Override
    public void removeRegion(String identifier) {}

    @Override
    public void removeFrameType(FrameType frameType) {}

}
