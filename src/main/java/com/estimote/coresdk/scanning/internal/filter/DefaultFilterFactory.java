/*
 * Chooses the Filter implementation for a frame type, a beacon region or a mirror region. Each
 * frame-type family maps to one filter class. Unlisted frame types, and beacon regions on Android
 * N and later, get a DebugFilterPlaceholder.
 */
package com.estimote.coresdk.scanning.internal.filter;

import android.os.Build;

import com.estimote.coresdk.monitoring.region.beacon.BeaconRegion;
import com.estimote.coresdk.monitoring.region.mirror.MirrorRegion;
import com.estimote.coresdk.protocol.packet.FrameType;

public class DefaultFilterFactory implements FilterFactory {

    public Filter createFilter(FrameType frameType) {
        // Any frame type not listed falls out of the switch to the placeholder below. A null frame
        // type throws NullPointerException at the switch.
        switch (frameType) {
            case EDDYSTONE_GENERAL:
            case EDDYSTONE_UID:
            case EDDYSTONE_URL:
            case EDDYSTONE_EID:
            case EDDYSTONE_TELEMETRY:
                return new EddystoneFilter();
            case NEARABLE:
                return new NearableFilter();
            case MIRROR:
                return new MirrorFilter();
            case ESTIMOTE_LOCATION:
            case ESTIMOTE_TELEMETRY:
                return new EstimoteServiceFilter();
        }
        return new DebugFilterPlaceholder();
    }

    public Filter createFilter(BeaconRegion region) {
        // From API 24 on, the region's identifiers are not turned into a filter here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new DebugFilterPlaceholder();
        } else {
            return new BeaconRegionFilter(region);
        }
    }

    public Filter createFilter(MirrorRegion region) {
        // The region argument is not read, so every mirror region gets an identical filter.
        return new MirrorFilter();
    }

}
