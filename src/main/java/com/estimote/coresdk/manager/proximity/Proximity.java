package com.estimote.coresdk.manager.proximity;

public enum Proximity {
    IMMEDIATE, NEAR, FAR, UNKNOWN;

    /**
     * From the distance the signal suggests: under half a metre is immediate, under three near.
     */
    public static Proximity fromRssi(int rssi, int txPower) {
        if (rssi == 0 || txPower == 0) {
            return UNKNOWN;
        }
        double metres = Math.pow(10, (txPower - rssi) / 20.0);
        return metres < 0.5 ? IMMEDIATE : metres < 3.0 ? NEAR : FAR;
    }
}
