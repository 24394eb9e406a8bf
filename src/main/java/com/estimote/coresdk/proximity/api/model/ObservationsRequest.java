package com.estimote.coresdk.proximity.api.model;

import com.estimote.coresdk.repackaged.gson.com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The annotated strings are the JSON keys. The Java field names can be renamed freely; the
 * annotated strings must stay as they are.
 */
public class ObservationsRequest {
    @SerializedName(a = "observations")
    public List<Observation> observations;

    @SerializedName(a = "namespacedTypes")
    public String namespacedTypes;

    public static class Observation {
        @SerializedName(a = "advertisedId")
        public AdvertisedId advertisedId;
    }
}
