/*
 * Holds one advertised beacon identifier, its type and id string, as the JSON fields "type" and
 * "id".
 */
package com.estimote.coresdk.proximity.api.model;

import com.google.gson.annotations.SerializedName;

public class AdvertisedId {

    @SerializedName("type")
    public BeaconType type;

    @SerializedName("id")
    public String id;

}
