package com.estimote.coresdk.manager.regions;

import com.estimote.coresdk.devices.model.Region;
import com.estimote.coresdk.service.ScanService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Ranges devices in the regions it tracks: each sighting is handed to onSighting, and each refresh
 * tells the scan service which devices are in each region.
 */
public abstract class ItemTracker<K, V extends Region> {
    private final Set<K> known = new LinkedHashSet<>();
    private final Set<K> tracked = new LinkedHashSet<>();

    protected abstract boolean matches(K key, V item);

    protected abstract String identifierOf(K key);

    protected void onSighting(K key, V item) {
    }

    public void startTracking(K key) {
        known.add(key);
        tracked.add(key);
    }

    /** Tracks again the known regions with this identifier. */
    public void startByTag(String tag) {
        for (K key : known) {
            if (tag.equals(identifierOf(key))) {
                tracked.add(key);
            }
        }
    }

    public void trackEvent(V item, ScanService scanService) {
        for (K key : tracked) {
            if (matches(key, item)) {
                onSighting(key, item);
            }
        }
    }

    public void refresh(List<V> items, ScanService scanService) {
        for (K key : tracked) {
            List<V> inRegion = new ArrayList<>();
            for (V item : items) {
                if (matches(key, item)) {
                    inRegion.add(item);
                }
            }
            scanService.onRanged(identifierOf(key), inRegion);
        }
    }

    public boolean isActive() {
        return !tracked.isEmpty();
    }

    public boolean isRanging() {
        return !tracked.isEmpty();
    }
}
