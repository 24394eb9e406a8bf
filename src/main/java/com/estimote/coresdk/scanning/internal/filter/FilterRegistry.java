/*
 * Tracks the active scan sources and turns them into ScanFilters. Regions are added as objects but
 * removed by identifier string, while frame types are added and removed by value.
 */
package com.estimote.coresdk.scanning.internal.filter;

import com.estimote.coresdk.monitoring.region.beacon.BeaconRegion;
import com.estimote.coresdk.monitoring.region.mirror.MirrorRegion;
import com.estimote.coresdk.protocol.packet.FrameType;

public interface FilterRegistry {

    ScanFilters getFilters();

    void addRegion(BeaconRegion region);

    void addRegion(MirrorRegion region);

    void addFrameType(FrameType frameType);

    void removeRegion(String identifier);

    void removeFrameType(FrameType frameType);

}
