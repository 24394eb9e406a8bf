/*
 * Wraps the cloud REST calls behind a lazily created singleton, so callers pass SDK callbacks and
 * BeaconId or UUID values instead of Retrofit types. The constructor builds one Gson and two
 * RestAdapters that share the converter, auth interceptor, error handler and endpoint; the
 * background adapter differs only in its executor. Each request passes through the interceptor,
 * which adds JSON accept, the user agent and either the stored cookie or Basic credentials. A
 * failed response goes through the error handler and then through wrapCallback, which hands the
 * caller an EstimoteCloudException. getInstance needs EstimoteSDK to have an application context
 * first.
 */
package com.estimote.coresdk.cloud.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.estimote.coresdk.cloud.callback.Callback;
import com.estimote.coresdk.cloud.model.BeaconColor;
import com.estimote.coresdk.cloud.model.BeaconEvent;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.cloud.model.DeviceInfo;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.cloud.model.ItemCategory;
import com.estimote.coresdk.cloud.model.MeshType;
import com.estimote.coresdk.cloud.model.Namespace;
import com.estimote.coresdk.cloud.model.NearableLevel;
import com.estimote.coresdk.cloud.model.Telemetry;
import com.estimote.coresdk.cloud.model.TelemetryEvent;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.logging.Logger;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.identifier.BeaconId;
import com.estimote.coresdk.identifier.MacAddress;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import okio.Okio;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class CloudClient {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * client to other threads.
     */
    private static volatile CloudClient instance;

    /**
     * Checks through Preconditions that the SDK has an application context, then creates the
     * client once under the class lock. The endpoint read at that moment stays with the instance
     * for its whole lifetime.
     */
    public static CloudClient getInstance() {
        Preconditions.checkNotNull(EstimoteSDK.getApplicationContext(), "You need to initialize SDK first. EstimoteSDK.initialize(applicationContext, appId, appToken)");
        if (instance == null) {
            synchronized (CloudClient.class) {
                if (instance == null) {
                    instance = new CloudClient(EstimoteSDK.getApplicationContext(), EstimoteSDK.getCloudEndpoint());
                }
            }
        }

        return instance;
    }

    private final CloudApi api;
    private final CloudApi backgroundApi;
    private final Context context;

    /**
     * Builds both Retrofit proxies eagerly. The user agent and the SharedPreferences object are
     * read once here and captured by the interceptors, while the cookie itself is looked up in
     * those preferences on every request.
     */
    protected CloudClient(Context context, String endpoint) {
        this.context = context;

        Gson gson = createGson();
        String userAgent = ClientInfo.getUserAgent(context);
        SharedPreferences preferences = ClientInfo.getPreferences(context);
        this.api = buildApi(endpoint, gson, userAgent, preferences).create(CloudApi.class);
        this.backgroundApi = buildBackgroundApi(endpoint, gson, userAgent, preferences).create(CloudApi.class);
    }

    public void getBeacons(Callback<List<BeaconInfo>> callback) {
        api.getBeacons(wrapCallback(callback));
    }

    /**
     * The BeaconId's identifier becomes the {identifier} path segment of the PUT.
     */
    public void updateBeacon(BeaconId deviceId, DeviceInfo beaconInfo, Callback<DeviceInfo> callback) {
        api.updateBeacon(deviceId.getIdentifier(), beaconInfo, wrapCallback(callback));
    }

    /**
     * Only the presence of the "auth_cookie" key counts, whatever its stored value is.
     */
    public static boolean hasAuthCookie(Context context) {
        return ClientInfo.getPreferences(context).contains("auth_cookie");
    }

    /**
     * True with a stored cookie, or with a non-empty app id even when there is no cookie; these
     * are the same two cases in which createAuthInterceptor adds an auth header.
     */
    public static boolean isAuthenticated() {
        return (EstimoteSDK.getApplicationContext() != null && hasAuthCookie(EstimoteSDK.getApplicationContext()))
                || !TextUtils.isEmpty(EstimoteSDK.getAppId());
    }

    /**
     * The string is used as the {identifier} path segment exactly as given.
     */
    public void getBeacon(String macAddress, Callback<DeviceInfo> callback) {
        api.getBeacon(macAddress, wrapCallback(callback));
    }

    /**
     * Fire-and-forget: success is ignored and a failure is only logged as a warning. The list is
     * turned into a JSON tree with a fresh Gson that carries the same type adapters as the
     * converter.
     */
    public void sendTelemetry(List<TelemetryEvent> telemetryEvents) {
        Gson gson = createGson();
        api.sendTelemetry(gson.toJsonTree(telemetryEvents), wrapCallback(new Callback<Void>() {
            @Override
            public void success(Void result) {
            }

            @Override
            public void failure(EstimoteCloudException estimoteCloudException) {
                Logger.warn("Unable to send telemetry data " + estimoteCloudException.getMessage());
            }
        }));
    }

    /**
     * Converting to a JSON tree first makes createGson's adapters apply to the fields of each
     * event before the body is sent.
     */
    public void sendEvents(List<BeaconEvent> beaconEvents, Callback<Void> callback) {
        Gson gson = createGson();
        api.sendEvents(gson.toJsonTree(beaconEvents), wrapCallback(callback));
    }

    /**
     * Builds the key as the upper-cased UUID, major and minor joined by colons. For example,
     * 123e4567-e89b-12d3-a456-426614174000 with major 1 and minor 2 gives
     * "123E4567-E89B-12D3-A456-426614174000:1:2". 30 is only the starting capacity; the builder
     * grows past it.
     */
    public void getBeaconByUuid(UUID uuid, int major, int minor, Callback<BeaconInfo> callback) {
        StringBuilder sb = new StringBuilder(30)
                .append(uuid.toString().toUpperCase()).append(':')
                .append(major).append(':').append(minor);
        api.getBeaconByKey(sb.toString(), wrapCallback(callback));
    }

    //region Helper methods

    private RestAdapter buildApi(String endpoint, Gson gson, String userAgent, SharedPreferences preferences) {
        // Sets no executors, so Retrofit's default ones run requests and callbacks.
        return new RestAdapter.Builder()
                .setLogLevel(logLevel())
                .setConverter(new retrofit.converter.GsonConverter(gson))
                .setRequestInterceptor(createAuthInterceptor(userAgent, preferences))
                .setErrorHandler(createErrorHandler())
                .setEndpoint(endpoint)
                .build();
    }

    // Same as buildApi, but with its own fixed pool of five threads
    private RestAdapter buildBackgroundApi(String endpoint, Gson gson, String userAgent, SharedPreferences preferences) {
        return new RestAdapter.Builder()
                .setLogLevel(logLevel())
                .setExecutors(Executors.newFixedThreadPool(5), null)
                .setConverter(new retrofit.converter.GsonConverter(gson))
                .setRequestInterceptor(createAuthInterceptor(userAgent, preferences))
                .setErrorHandler(createErrorHandler())
                .setEndpoint(endpoint)
                .build();
    }

    // Replaces the error with one carrying the "message" field of the response body, when present
    private ErrorHandler createErrorHandler() {
        // Reads the whole error body as UTF-8 and parses it as a flat string map. If the map has a
        // "message" key, it returns an EstimoteCloudException with the HTTP status and that
        // message; wrapCallback later finds it as the cause of the RetrofitError. Any exception on
        // the way, such as a missing body or JSON that does not fit Map<String, String>, leaves
        // the original error unchanged.
        return new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError error) {
                Throwable throwable = error;
                try {
                    String responseAsString = Okio.buffer(Okio.source(error.getResponse().getBody().in())).readUtf8();
                    Type type = new com.google.gson.reflect.TypeToken<Map<String, String>>() {
                    }.getType();
                    Map<String, String> responseMap = new Gson().fromJson(responseAsString, type);
                    int code = (error.getResponse() != null) ? error.getResponse().getStatus() : 0;
                    // A body such as {"error":"x"} parses but has no "message" key, so the
                    // original RetrofitError is returned.
                    if (responseMap.containsKey("message")) {
                        throwable = new EstimoteCloudException(code, responseMap.get("message"));
                    }
                } catch (Exception ex) {
                    // Do nothing
                }
                return throwable;
            }
        };
    }

    /**
     * Public and static so that bodies built before a call, as in sendTelemetry and sendEvents,
     * use the same type adapters as the converter. registerTypeAdapter binds each adapter to that
     * exact type only.
     */
    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(MacAddress.class, new GsonAdapters.PowerModeAdapter())
                .registerTypeAdapter(BeaconId.class, new GsonAdapters.SensorAdapter())
                .registerTypeAdapter(BroadcastingScheme.class, new GsonAdapters.ProfileAdapter())
                .registerTypeAdapter(BeaconColor.class, new GsonAdapters.ColorAdapter())
                .registerTypeAdapter(NearableLevel.class, new GsonAdapters.TxPowerAdapter())
                .registerTypeAdapter(ConditionalBroadcasting.class, new GsonAdapters.FlipModeAdapter())
                .registerTypeAdapter(ItemCategory.class, new GsonAdapters.ItemCategoryAdapter())
                .registerTypeAdapter(Date.class, new GsonAdapters.DateAdapter())
                .registerTypeAdapter(EventType.class, new GsonAdapters.HexAdapter())
                .registerTypeAdapter(UUID.class, new GsonAdapters.UuidAdapter())
                .registerTypeAdapter(Telemetry.class, new GsonAdapters.BroadcastingSchemeAdapter())
                .registerTypeAdapter(Namespace.class, new GsonAdapters.NamespaceAdapter())
                .registerTypeAdapter(MeshType.class, new GsonAdapters.IdentifierAdapter())
                .create();
    }

    /**
     * Runs on every request. It always adds Accept and User-Agent, then prefers the stored cookie.
     * Only when there is no cookie and the app id is non-empty does it add Basic auth, built from
     * the base64 of "appId:appToken"; for app id "a" and token "b" the header is "Basic YTpi".
     * With neither a cookie nor an app id, no auth header is sent.
     */
    public static RequestInterceptor createAuthInterceptor(final String userAgent, final SharedPreferences preferences) {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestInterceptor.RequestFacade requestFacade) {
                requestFacade.addHeader("Accept", "application/json");
                requestFacade.addHeader("User-Agent", userAgent);
                if (preferences.contains("auth_cookie")) {
                    // The "-" default is used only if the key vanishes between the contains check
                    // and this read.
                    requestFacade.addHeader("Cookie", preferences.getString("auth_cookie", "-"));
                } else if (!TextUtils.isEmpty(EstimoteSDK.getAppId())) {
                    requestFacade.addHeader("Authorization", "Basic " + okio.ByteString.encodeUtf8(EstimoteSDK.getAppId() + ":" + EstimoteSDK.getAppToken()).base64());
                }
            }
        };
    }

    /**
     * Both adapters log nothing, since they both take their level from here.
     */
    private static RestAdapter.LogLevel logLevel() {
        return RestAdapter.LogLevel.NONE;
    }

    /**
     * Adapts an SDK callback to Retrofit's: success drops the HTTP Response. On failure it logs
     * the message, then passes on the EstimoteCloudException set by the error handler if that is
     * the cause, or else wraps the RetrofitError in a new EstimoteCloudException.
     */
    public static <T> retrofit.Callback<T> wrapCallback(final Callback<T> callback) {
        return new retrofit.Callback<T>() {
            @Override public void success(T result, retrofit.client.Response response) {
                callback.success(result);
            }

            @Override public void failure(RetrofitError retrofiError) {
                Logger.error(retrofiError.getMessage());
                if (retrofiError.getCause() instanceof EstimoteCloudException) {
                    callback.failure((EstimoteCloudException) retrofiError.getCause());
                } else {
                    callback.failure(new EstimoteCloudException(retrofiError));
                }
            }
        };
    }
    //endregion
}
