package com.estimote.coresdk.beacon.packet;

/**
 * An Eddystone TLM frame: battery millivolts, temperature in degrees C, advertisements sent and
 * time since power-on in milliseconds.
 */
public class EddystoneTelemetry {
    public final int batteryVoltage;
    public final double temperature;
    public final int advertisingCount;
    public final long uptimeMillis;

    public EddystoneTelemetry(int batteryVoltage, double temperature, int advertisingCount, long uptimeMillis) {
        this.batteryVoltage = batteryVoltage;
        this.temperature = temperature;
        this.advertisingCount = advertisingCount;
        this.uptimeMillis = uptimeMillis;
    }
}
