/*
 * Reports whether scanning can start: Bluetooth must be on, and this app or its caller must hold
 * coarse location permission.
 */
package com.estimote.coresdk.common.requirements;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.estimote.coresdk.common.environment.Environment;

/**
 * Scanning needs Bluetooth on and location permission granted.
 */
public class RequirementsChecker {

    public static boolean isSatisfied(Context context) {
        // Only the permission is checked, not whether location services are switched on.
        return Environment.isBluetoothEnabled()
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
