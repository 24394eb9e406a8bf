package com.estimote.coresdk.common.internal.registry;

import com.estimote.coresdk.identifier.BeaconId;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Identifiers of the devices whose telemetry has been seen whole.
 */
public class DeviceIdRegistry {

    private static final Set<BeaconId> ids = Collections.synchronizedSet(new HashSet<BeaconId>());

    public static void register(BeaconId id) {
        if (id != null) {
            ids.add(id);
        }
    }
}
