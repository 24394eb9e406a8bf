/*
 * Holds one beacon event for the analytics endpoint. @SerializedName gives each JSON key, and the
 * optional GPS location is nested as its own latitude/longitude object.
 */
package com.estimote.coresdk.cloud.model;

import com.google.gson.annotations.SerializedName;

public class BeaconEvent {

    @SerializedName("event") public EventType eventType;
    @SerializedName("region") public String region;
    @SerializedName("foreground") public boolean foreground;
    @SerializedName("device_id") public String deviceId;
    @SerializedName("timestamp") public long timestamp;
    @SerializedName("gps_location") public GpsLocation location;

    @Override
    public String toString() {
        // Shows only whether a location is present, not its coordinates.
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
        @SerializedName("latitude") public double latitude;
        @SerializedName("longitude") public double longitude;

        public GpsLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

}
