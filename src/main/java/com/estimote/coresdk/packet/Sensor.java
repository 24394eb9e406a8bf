/*
 * Holds a nearable's identifier, temperature, motion flag and RSSI as set at construction;
 * describe leaves the RSSI out.
 */
package com.estimote.coresdk.packet;

/**
 * A nearable's sensor readings.
 */
public class Sensor implements BeaconPacket {
    public final String identifier;
    public final double temperature;
    public final boolean moving;
    public final int rssi;

    public Sensor(String identifier, double temperature, boolean moving, int rssi) {
        this.identifier = identifier;
        this.temperature = temperature;
        this.moving = moving;
        this.rssi = rssi;
    }

    @Override
    public String describe() {
        return "Sensor " + identifier + " " + temperature + " C moving " + moving;
    }
}
