/*
 * Keeps the current filters in maps keyed by frame type and by region identifier. Each Filter is
 * created through the factory when its entry is added and dropped on removal. getFilters walks the
 * maps and joins every filter's ScanFilter list into one read-only ScanFilters snapshot.
 */
package com.estimote.coresdk.scanning.internal.filter;

import android.bluetooth.le.ScanFilter;

import com.estimote.coresdk.common.logging.Logger;
import com.estimote.coresdk.monitoring.region.beacon.BeaconRegion;
import com.estimote.coresdk.monitoring.region.mirror.MirrorRegion;
import com.estimote.coresdk.protocol.packet.FrameType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class MapFilterRegistry implements FilterRegistry {

    private final Map<FrameType, Filter> frameTypeFilters;
    /**
     * Beacon and mirror regions share this map. Adding a region whose identifier is already
     * present replaces the earlier filter, whatever its kind.
     */
    private final Map<String, Filter> identifierFilters;
    private final Map<DebugFlags, Filter> otherFilters;

    private final FilterFactory filterFactory;

    public MapFilterRegistry(FilterFactory filterFactory) {
        this.filterFactory = filterFactory;
        this.frameTypeFilters = new HashMap<>();
        this.identifierFilters = new HashMap<>();
        this.otherFilters = new HashMap<>();
    }

    public void addFrameType(FrameType frameType) {
        // Adding the same frame type again replaces its filter with a freshly created one.
        frameTypeFilters.put(frameType, filterFactory.createFilter(frameType));
    }

    public void addRegion(BeaconRegion region) {
        identifierFilters.put(region.getIdentifier(), filterFactory.createFilter(region));
    }

    public void addRegion(MirrorRegion region) {
        identifierFilters.put(region.getIdentifier(), filterFactory.createFilter(region));
    }

    public void removeFrameType(FrameType frameType) {
        frameTypeFilters.remove(frameType);
    }

    public void removeRegion(String identifier) {
        // Removing an identifier that is not present changes nothing.
        identifierFilters.remove(identifier);
    }

    public ScanFilters getFilters() {
        // Frame-type filters come first, then region filters, then the rest; within each map the
        // order follows HashMap iteration. Equal filters are not merged: EDDYSTONE_UID and
        // EDDYSTONE_URL each add an identical Eddystone filter, giving two entries.
        List<ScanFilter> filters = new LinkedList<>();
        for (Filter filter : frameTypeFilters.values()) {
            Logger.log(false, "Creating filter " + filter.toString());
            filters.addAll(filter.getFilters());
        }

        for (Filter filter : identifierFilters.values()) {
            Logger.log(false, "Creating filter " + filter.toString());
            filters.addAll(filter.getFilters());
        }

        for (Filter filter : otherFilters.values()) {
            Logger.log(false, "Creating filter " + filter.toString());
            filters.addAll(filter.getFilters());
        }

        // The list is local to this call, so later registry changes do not alter the returned
        // snapshot.
        return new ScanFilters(filters);
    }
}
