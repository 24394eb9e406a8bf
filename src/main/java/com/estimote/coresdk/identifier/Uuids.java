package com.estimote.coresdk.identifier;

import com.estimote.coresdk.devices.constants.UuidConstants;
import com.estimote.coresdk.packet.SecureBeaconRegion;

import java.util.UUID;

public class Uuids {

    /** Given to beacons that advertise no UUID of their own. */
    public static final UUID DEFAULT_UUID = UuidConstants.ANY;

    /** Advertised by secure beacons in place of their own UUID, which the cloud resolves. */
    public static final UUID SECURE_UUID = new UUID(0L, 1L);

    public static boolean isSecure(SecureBeaconRegion region) {
        return SECURE_UUID.equals(region.getProximityUUID());
    }
}
