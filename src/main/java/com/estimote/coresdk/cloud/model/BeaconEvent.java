package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.e.b.a.a.a.a.c_2;

/**
 * Mutable body serialized as a list for CloudClient.sendEvents. The JSON names come from the field
 * annotations.
 */
public class BeaconEvent {

    @c_2(a = "event") public EventType eventType;
    @c_2(a = "region") public String region;
    @c_2(a = "foreground") public boolean foreground;
    @c_2(a = "device_id") public String deviceId;
    @c_2(a = "timestamp") public long timestamp;
    @c_2(a = "gps_location") public GpsLocation location;

    @Override
    public String toString() {
        return "Event{" +
                "eventType=" + eventType +
                ", region='" + region + '\'' +
                ", foreground=" + foreground +
                ", deviceId='" + deviceId + '\'' +
                ", timestamp=" + timestamp +
                ", gpsLocation=" + (location != null) +
                '}';
    }

    public static class GpsLocation {
        @c_2(a = "latitude") public double latitude;
        @c_2(a = "longitude") public double longitude;

        public GpsLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

}
