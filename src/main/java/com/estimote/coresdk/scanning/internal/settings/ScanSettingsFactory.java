/*
 * Builds Android ScanSettings from scan periods, scan type, the in-any-region flag and a fourth
 * flag that DefaultScanSettingsFactory reads as report-delay support.
 */
package com.estimote.coresdk.scanning.internal.settings;

import android.bluetooth.le.ScanSettings;

import com.estimote.coresdk.scanning.config.ScanType;
import com.estimote.coresdk.scanning.scheduling.ScanPeriods;

public interface ScanSettingsFactory {

    ScanSettings createScanSettings(ScanPeriods scanPeriods, ScanType scanType, boolean inAnyRegion, boolean isSingleDeviceUsed);

}
