package com.estimote.coresdk.proximity.api.model;

import com.estimote.coresdk.repackaged.gson.com.google.gson.annotations.SerializedName;

/**
 * Sent through createGson, so type is written as its value string, such as "eddystone_eid".
 */
public class AdvertisedId {

    @SerializedName(a = "type")
    public BeaconType type;

    @SerializedName(a = "id")
    public String id;

}
