/*
 * Models the lookup request body: a list of observations, each wrapping an AdvertisedId, plus a
 * namespacedTypes filter string.
 */
package com.estimote.coresdk.proximity.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ObservationsRequest {
    @SerializedName("observations")
    public List<Observation> observations;

    @SerializedName("namespacedTypes")
    public String namespacedTypes;

    public static class Observation {
        @SerializedName("advertisedId")
        public AdvertisedId advertisedId;
    }
}
