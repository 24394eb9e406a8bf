/*
 * Builds one Filter per scan source: a frame type, a beacon region or a mirror region.
 * MapFilterRegistry calls it each time an entry is added.
 */
package com.estimote.coresdk.scanning.internal.filter;

import com.estimote.coresdk.monitoring.region.beacon.BeaconRegion;
import com.estimote.coresdk.monitoring.region.mirror.MirrorRegion;
import com.estimote.coresdk.protocol.packet.FrameType;

public interface FilterFactory {

    Filter createFilter(FrameType frameType);

    Filter createFilter(BeaconRegion beaconRegion);

    Filter createFilter(MirrorRegion mirrorRegion);
}
