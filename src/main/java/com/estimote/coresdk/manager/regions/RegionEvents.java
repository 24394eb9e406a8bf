/*
 * Keeps, for each watched region, whether it held a device at the last refresh. Each refresh
 * matches the given devices against every region and reports an entry or exit through onChange.
 * stopTracking and stopByTag drop regions from that state.
 */
package com.estimote.coresdk.manager.regions;

import com.estimote.coresdk.service.ScanService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches regions for entry and exit: each refresh compares which regions hold a device with the
 * last refresh and reports the change to onEnter or onExit.
 */
public abstract class RegionEvents<R, V> {
    /**
     * Maps each region to inside or not; insertion order fixes the order in which refresh reports
     * regions.
     */
    protected final Map<R, Boolean> inside = new LinkedHashMap<>();

    protected abstract boolean matches(R region, V item);

    protected abstract String identifierOf(R region);

    protected abstract void onChange(R region, List<V> devices, boolean entered);

    public void refresh(List<V> items, ScanService scanService) {
        for (Map.Entry<R, Boolean> entry : inside.entrySet()) {
            List<V> found = new ArrayList<>();
            for (V item : items) {
                if (matches(entry.getKey(), item)) {
                    found.add(item);
                }
            }
            // True only when the state flips: stored false with devices found is an entry, and
            // stored true with none found is an exit, which passes an empty list.
            if (found.isEmpty() == entry.getValue()) {
                entry.setValue(!found.isEmpty());
                onChange(entry.getKey(), found, !found.isEmpty());
            }
        }
    }

    public boolean isActive() {
        return !inside.isEmpty();
    }

    public void stopTracking(R region) {
        inside.remove(region);
    }

    public void stopByTag(String tag) {
        // Removing through the iterator avoids a ConcurrentModificationException from the key set.
        for (Iterator<R> it = inside.keySet().iterator(); it.hasNext(); ) {
            if (tag.equals(identifierOf(it.next()))) {
                it.remove();
            }
        }
    }
}
