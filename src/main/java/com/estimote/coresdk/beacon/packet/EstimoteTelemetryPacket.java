/*
 * Gathers one device's telemetry in mutable public fields that are set one by one after
 * construction. Any field left unset keeps its Java default: null for objects, 0 for numbers and
 * false for flags.
 */
package com.estimote.coresdk.beacon.packet;

import com.estimote.coresdk.beacon.data.Duration;
import com.estimote.coresdk.beacon.data.Vector;
import com.estimote.coresdk.identifier.BeaconId;
import com.estimote.coresdk.packet.Telemetry;

import java.util.Date;

/**
 * Estimote telemetry joined from its identity frame and frames A and B.
 */
public class EstimoteTelemetryPacket extends Telemetry {
    public BeaconId deviceId;
    public int protocolVersion;
    public int rssi;
    public Date timestamp;
    public Vector acceleration;
    public Vector magneticField;
    public Duration currentMotionDuration;
    public Duration previousMotionDuration;
    public Duration uptime;
    public boolean moving;
    public boolean[] gpio;
    public boolean firmwareError;
    public boolean clockError;
    public double pressure;
    public double ambientLight;
    public double temperature;
    public short batteryVoltage;
    /**
     * Boxed, so it can stay null when no level is set, unlike batteryVoltage, which reads 0.
     */
    public Integer batteryLevel;

    @Override
    public String describe() {
        // The temperature prints as a double, for example "21.5 C".
        return "Estimote telemetry " + deviceId + " " + temperature + " C moving " + moving;
    }
}
