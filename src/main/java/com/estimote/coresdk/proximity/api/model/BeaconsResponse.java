package com.estimote.coresdk.proximity.api.model;

import com.estimote.coresdk.repackaged.gson.com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson leaves beacons null when the response has no "beacons" key, so callers must handle null as
 * well as an empty list.
 */
public class BeaconsResponse {
    @SerializedName(a = "beacons")
    public List<Beacon> beacons;

    public static class Beacon {
        @SerializedName(a = "beaconName")
        public String beaconName;

        @SerializedName(a = "description")
        public String description;

        /**
         * Likewise null for a beacon sent without attachments.
         */
        @SerializedName(a = "attachments")
        public List<Attachment> attachments;

    }

    public static class Attachment {
        @SerializedName(a = "namespacedType")
        public String namespacedType;

        @SerializedName(a = "data")
        public String data;

    }
}
