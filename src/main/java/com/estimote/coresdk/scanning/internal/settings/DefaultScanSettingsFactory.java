/*
 * Turns scan periods, scan type and the in-any-region flag into Android ScanSettings.
 */
package com.estimote.coresdk.scanning.internal.settings;

import android.bluetooth.le.ScanSettings;
import android.os.Build;

import com.estimote.coresdk.scanning.config.ScanType;
import com.estimote.coresdk.scanning.scheduling.ScanPeriods;

public class DefaultScanSettingsFactory implements ScanSettingsFactory {

    public ScanSettings createScanSettings(ScanPeriods scanPeriods, ScanType scanType, boolean inAnyRegion, boolean reportDelaysSupported) {
        ScanSettings.Builder builder = new ScanSettings.Builder();

        // Results are batched over one scan period unless report delays are unsupported or
        // inAnyRegion is set; either one forces a delay of 0. For example, scanPeriodMillis 1100
        // with delays supported and inAnyRegion false gives a report delay of 1100.
        long delay = scanPeriods.scanPeriodMillis;
        if (!reportDelaysSupported) {
            delay = 0;
        }

        if (inAnyRegion) {
            delay = 0;
        }

        builder.setReportDelay(delay);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setCallbackType exists only from API 23, so earlier builds keep the default.
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }
        // FOREGROUND gets low latency; every other type, including BACKGROUND, gets balanced.
        builder.setScanMode(scanType == ScanType.FOREGROUND ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED);

        return builder.build();
    }

}
