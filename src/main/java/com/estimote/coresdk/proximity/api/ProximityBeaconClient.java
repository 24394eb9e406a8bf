/*
 * Looks up Eddystone EID frames on a proximity beacon REST endpoint. getInstance first checks that
 * the SDK context and Google API key are set, then lazily builds one shared client. The
 * constructor wires a Retrofit RestAdapter with a Gson converter that knows BeaconType and adds a
 * JSON content-type header. lookupEid wraps one frame's EID in an ObservationsRequest and posts it
 * with the current API key. The BeaconsResponse or the error is delivered through the caller's
 * Retrofit callback.
 */
package com.estimote.coresdk.proximity.api;

import android.content.Context;

import com.estimote.coresdk.cloud.api.GsonAdapters;
import com.estimote.coresdk.proximity.api.model.AdvertisedId;
import com.estimote.coresdk.proximity.api.model.BeaconType;
import com.estimote.coresdk.proximity.api.model.BeaconsResponse;
import com.estimote.coresdk.proximity.api.model.ObservationsRequest;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.beacon.packet.EddystonePacket;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import java.util.ArrayList;

/**
 * Google Proximity Beacon API client for Android.
 */
public class ProximityBeaconClient {

    private final ProximityBeaconService api;

    // singleton
    private static volatile ProximityBeaconClient instance;

    public static ProximityBeaconClient getInstance() {
        // Both checks run on every call, even after the instance exists, so a missing context or
        // key fails fast each time.
        Preconditions.checkNotNull(EstimoteSDK.getApplicationContext(),
                "You need to initialize SDK first. " +
                        "EstimoteSDK.initialize(applicationContext, appId, appToken)");
        Preconditions.checkNotNull(EstimoteSDK.getGoogleApiKey(),
                "You need to initialize Google API Key first. " +
                        "EstimoteSDK.setGoogleApiKey(key)");

        // Double-checked locking: the volatile field makes sure other threads see a fully built
        // instance, and the inner check keeps two threads from each creating one.
        if (instance == null) {
            synchronized (ProximityBeaconClient.class) {
                if (instance == null) {
                    instance = new ProximityBeaconClient(EstimoteSDK.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private ProximityBeaconClient(Context context) {
        // The endpoint is read once here, so a later change to the SDK's proximity endpoint does
        // not affect the existing singleton.
        api = new RestAdapter.Builder()
                .setConverter(new GsonConverter(createGson()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestInterceptor.RequestFacade builder) {
                        builder.addHeader(
                                "Content-Type",
                                "application/json; charset=utf-8");
                    }
                })
                .setEndpoint(EstimoteSDK.getProximityEndpoint())
                .build()
                .create(ProximityBeaconService.class);
    }

    public void lookupEid(EddystonePacket frame,
                          Callback<BeaconsResponse> callback) {
        ObservationsRequest request = new ObservationsRequest();
        request.observations = new ArrayList<>();

        ObservationsRequest.Observation observation = new ObservationsRequest.Observation();
        observation.advertisedId = new AdvertisedId();
        observation.advertisedId.id = frame.eid.asString();
        // EDDYSTONE_EID is written by the BeaconType adapter as "eddystone_eid".
        observation.advertisedId.type = BeaconType.EDDYSTONE_EID;
        request.observations.add(observation);
        // The wildcard is sent as the namespacedTypes filter, so the lookup is not limited to one
        // namespace.
        request.namespacedTypes = "*";

        // The call is asynchronous. The API key is read again on each call and sent as the key
        // query parameter.
        api.lookupBeacons(request, EstimoteSDK.getGoogleApiKey(), callback);
    }

    public static Gson createGson() {
        // Only the BeaconType adapter is registered, so the type field is written as its lowercase
        // value rather than the enum name. All other fields use Gson's default mapping.
        return new GsonBuilder()
                .registerTypeAdapter(BeaconType.class, new GsonAdapters.BeaconTypeAdapter())
                .create();
    }
}
