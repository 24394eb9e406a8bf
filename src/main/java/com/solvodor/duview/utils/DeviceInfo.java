/*
 * Lazily created shared instance whose device type the constructor sets to the smartphone label,
 * and which builds the app's cache directory path.
 */
package com.solvodor.duview.utils;

/**
 * This class is used to store information about the device.
 */
public class DeviceInfo {

    public final String smartPhone = "SmartPhone";

    public final String tablet = "Tablet";

    private String deviceType;

    private static DeviceInfo instance = null;

    public DeviceInfo() {
        this.deviceType = smartPhone;
    }

    /**
     * Appends /cachedFiles to the app's internal files directory, then passes the result through
     * AppUtils.resolvePath.
     */
    public String getCacheDirectory() {
        String cacheDirectory = AppUtils.appContext().getFilesDir() + "/cachedFiles";
        cacheDirectory = AppUtils.resolvePath(cacheDirectory);
        return cacheDirectory;
    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

}
