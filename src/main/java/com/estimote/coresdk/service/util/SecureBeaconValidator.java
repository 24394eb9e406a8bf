package com.estimote.coresdk.service.util;

import com.estimote.coresdk.packet.SecureBeaconRegion;

/**
 * The cloud resolves a secure beacon only from a full UUID, major and minor.
 */
public class SecureBeaconValidator {

    public static boolean isValid(SecureBeaconRegion region) {
        return region != null && region.getProximityUUID() != null
                && region.getMajor() != null && region.getMinor() != null;
    }
}
