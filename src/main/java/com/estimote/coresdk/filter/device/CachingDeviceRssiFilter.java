/*
 * Keeps one RSSI filter per Bluetooth device in a concurrent map. A device's filter is created on
 * its first sample, and every later sample for it goes through that same filter, so the filter's
 * state carries over. Each call stamps the device's entry with the sample time. At most once per
 * 30 seconds of sample time, a sweep drops devices not seen for more than 30 seconds, so a device
 * that returns after that starts with a fresh filter.
 */
package com.estimote.coresdk.filter.device;

import android.bluetooth.BluetoothDevice;

import com.estimote.coresdk.filter.FilterType;
import com.estimote.coresdk.filter.RssiFilter;
import com.estimote.coresdk.filter.RssiFilterFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class CachingDeviceRssiFilter implements DeviceRssiFilter {

    private final Map<BluetoothDevice, DeviceEntry> filtersByDevice = new ConcurrentHashMap<>();
    private final FilterType filterType;
    /**
     * Passed to each new filter as its reset interval; it plays no part in the 30-second eviction.
     */
    private final long expiryMillis;
    /**
     * Sample time of the last sweep; it is null until the first call, which therefore always
     * sweeps.
     */
    private Long lastCleanupTime;

    CachingDeviceRssiFilter() {
        this.expiryMillis = 10000;
        this.filterType = FilterType.BASIC;
    }

    /**
     * A class that caches the state of several RSSI filters operating on the same signal with same settings.
     *
     * @param expiryMillis  reset interval passed to each created filter
     * @param type          the algorithm that would process signals and output filtered values
     */
    CachingDeviceRssiFilter(long expiryMillis, FilterType type) {
        this.expiryMillis = expiryMillis;
        this.filterType = type;
    }

    @Override
    public int filter(BluetoothDevice device, int rssi, long now) {
        DeviceEntry entry = filtersByDevice.get(device);

        if (entry == null) {
            entry = createFilter(device);
        }

        // Stamped before the sweep so the device being filtered is never evicted during this call.
        entry.lastSeen = now;

        if (lastCleanupTime == null || now - lastCleanupTime > 30000) { // once every 30 secs
            evictStale(now);
            lastCleanupTime = now;
        }

        return entry.filter.filter(rssi, now);
    }

    private DeviceEntry createFilter(BluetoothDevice dev) {
        DeviceEntry entry = new DeviceEntry();
        entry.filter = new RssiFilterFactory().create(filterType, expiryMillis);

        filtersByDevice.put(dev, entry);
        return entry;
    }

    private void evictStale(long now) {
        Set<BluetoothDevice> toRemove = new HashSet<>();
        for (Map.Entry<BluetoothDevice, DeviceEntry> entry: filtersByDevice.entrySet()) {
            // The comparison is strict: a device last seen at 0 survives a sweep at 30000 and is
            // removed at 30001.
            if (now - entry.getValue().lastSeen > 30000) {
                toRemove.add(entry.getKey());
            }
        }
        for (BluetoothDevice dev: toRemove) {
            filtersByDevice.remove(dev);
        }
    }

    private static class DeviceEntry {
        RssiFilter filter;
        long lastSeen;
    }
}
