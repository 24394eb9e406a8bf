/*
 * A copy of the cached devices at one timestamp, split by type when asked; later changes to the
 * cache don't reach it.
 */
package com.estimote.coresdk.manager.internal.cache;

import com.estimote.coresdk.devices.model.MirrorBeacon;
import com.estimote.coresdk.devices.model.Region;
import com.estimote.coresdk.packet.SecureBeaconRegion;
import com.estimote.coresdk.protocol.packet.FrameType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The cached devices at one moment.
 */
public class DeviceSnapshot {
    public final long timestamp;
    private final List<Region> devices;

    DeviceSnapshot(long timestamp, Collection<Region> devices) {
        this.timestamp = timestamp;
        // The list is copied, so it stays fixed while DeviceCache goes on recording and evicting.
        this.devices = new ArrayList<>(devices);
    }

    public boolean isEmpty() {
        return devices.isEmpty();
    }

    /** The iBeacons (IBEACON) or mirrors (MIRROR) among them. */
    @SuppressWarnings("unchecked")
    public <T extends Region> List<T> getDevices(FrameType frameType) {
        // Any frame type other than MIRROR selects SecureBeaconRegion instances.
        Class<?> kind = frameType == FrameType.MIRROR ? MirrorBeacon.class : SecureBeaconRegion.class;
        List<T> found = new ArrayList<>();
        for (Region device : devices) {
            if (kind.isInstance(device)) {
                // Unchecked: if the caller's T does not match the chosen class, a
                // ClassCastException comes later, when an element is used.
                found.add((T) device);
            }
        }
        return found;
    }
}
