package com.estimote.coresdk.manager.internal.cache;

import com.estimote.coresdk.devices.model.Region;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The devices seen lately, each with the time it was last seen.
 */
public class DeviceCache {
    private final Map<Region, Long> lastSeen = new LinkedHashMap<>();
    private long latest;

    public synchronized void record(Region region, long timestamp) {
        lastSeen.remove(region);
        lastSeen.put(region, timestamp);
        latest = Math.max(latest, timestamp);
    }

    public synchronized DeviceSnapshot snapshot(long timestamp) {
        return new DeviceSnapshot(timestamp, lastSeen.keySet());
    }

    /** Forgets devices not seen within maxAgeMillis of the latest sighting. */
    public synchronized void evictOlderThan(long maxAgeMillis) {
        for (Iterator<Long> it = lastSeen.values().iterator(); it.hasNext(); ) {
            if (it.next() < latest - maxAgeMillis) {
                it.remove();
            }
        }
    }
}
