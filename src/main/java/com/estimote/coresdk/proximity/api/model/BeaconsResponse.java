/*
 * Models the lookup reply: a list of beacons, each with a name, a description and attachments that
 * carry a namespaced type and a data string.
 */
package com.estimote.coresdk.proximity.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BeaconsResponse {
    /**
     * Gson leaves this field null when the reply has no "beacons" key, so callers must check for
     * null before iterating.
     */
    @SerializedName("beacons")
    public List<Beacon> beacons;

    public static class Beacon {
        @SerializedName("beaconName")
        public String beaconName;

        @SerializedName("description")
        public String description;

        @SerializedName("attachments")
        public List<Attachment> attachments;

    }

    public static class Attachment {
        @SerializedName("namespacedType")
        public String namespacedType;

        @SerializedName("data")
        public String data;

    }
}
