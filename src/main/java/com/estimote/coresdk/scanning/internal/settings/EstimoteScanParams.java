/*
 * Bundles the inputs for one scan: periods, type, the in-any-region flag, filters and a settings
 * factory, all fixed at construction. createScanSettings passes the stored values plus the
 * caller's report-delay flag to the factory. The same params can therefore yield different
 * settings depending on that flag.
 */
package com.estimote.coresdk.scanning.internal.settings;

import android.bluetooth.le.ScanSettings;

import com.estimote.coresdk.scanning.config.ScanType;
import com.estimote.coresdk.scanning.internal.filter.ScanFilters;
import com.estimote.coresdk.scanning.scheduling.ScanPeriods;

public class EstimoteScanParams {

    private final ScanPeriods scanPeriods;
    private final ScanType scanType;
    private final ScanFilters filters;
    private final ScanSettingsFactory settingsFactory;
    private final boolean inAnyRegion;

    /**
     * No argument is null-checked; a null settingsFactory fails only when createScanSettings is
     * called.
     */
    public EstimoteScanParams(ScanPeriods scanPeriods, ScanType scanType, boolean inAnyRegion, ScanFilters filters, ScanSettingsFactory settingsFactory) {
        this.scanPeriods = scanPeriods;
        this.scanType = scanType;
        this.inAnyRegion = inAnyRegion;
        this.filters = filters;
        this.settingsFactory = settingsFactory;
    }

    public ScanPeriods getScanPeriods() {
        return scanPeriods;
    }

    public ScanType getScanType() {
        return scanType;
    }

    public ScanFilters getFilters() {
        return filters;
    }

    public ScanSettingsFactory getSettingsFactory() {
        return settingsFactory;
    }

    public boolean isInAnyRegion() {
        return inAnyRegion;
    }

    /**
     * A null scanType makes both this and isBackground return false.
     */
    public boolean isForeground() {
        return getScanType() == ScanType.FOREGROUND;
    }

    public boolean isBackground() {
        return getScanType() == ScanType.BACKGROUND;
    }

    public ScanSettings createScanSettings(boolean reportDelaysSupported) {
        // The flag lands in the factory's fourth parameter. ScanSettingsFactory names it
        // isSingleDeviceUsed, while DefaultScanSettingsFactory reads it as report-delay support.
        return settingsFactory.createScanSettings(getScanPeriods(), getScanType(), isInAnyRegion(), reportDelaysSupported);
    }

    @Override
    public String toString() {
        // Filters and the settings factory are left out of this text.
        return "EstimoteScanParams{" +
                "scanPeriods=" + scanPeriods +
                ", scanType=" + scanType +
                ", isInAnyRegion=" + inAnyRegion +
                '}';
    }
}
