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
import com.estimote.coresdk.common.internal.utils.Logger;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.device.identity.BeaconId;
import com.estimote.coresdk.device.identity.MacAddress;
import com.estimote.coresdk.e.b.a.a.a.f_2;
import com.estimote.coresdk.e.b.a.a.a.g_2;
import com.estimote.coresdk.e.e.a.k;
import com.estimote.coresdk.e.f.a.a_2;
import com.estimote.coresdk.e.f.a.e_2;
import com.estimote.coresdk.e.f.a.j;
import com.estimote.coresdk.e.f.a.m;
import com.estimote.coresdk.e.f.a.o;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class CloudClient {

    private static CloudClient instance;

    /**
     * Lazy singleton with double-checked locking. The SDK context check runs on every call, even
     * after the instance exists.
     */
    public static CloudClient getInstance() {
        Preconditions.checkNotNull(EstimoteSDK.getApplicationContext(), "You need to initialize SDK first. EstimoteSDK.initialize(applicationContext, appId, appToken)");
        if (instance == null) {
            synchronized (CloudClient.class) {
                if (instance == null) {
                    // The instance keeps the application context from its first creation and is
                    // never rebuilt afterwards.
                    instance = new CloudClient(EstimoteSDK.getApplicationContext(), "https://api.example");
                }
            }
        }

        return instance;
    }

    private final CloudApi api;
    private final CloudApi backgroundApi;
    private final Context context;

    /**
     * Both proxies share one serializer, user agent, auth interceptor and error handler.
     * backgroundApi differs only in its executor.
     */
    protected CloudClient(Context context, String endpoint) {
        this.context = context;

        f_2 gson = createGson();
        String userAgent = ClientInfo.getUserAgent(context);
        // The preferences object is handed to the interceptor, which reads it on every request, so
        // a stored cookie takes effect without rebuilding the client.
        SharedPreferences preferences = ClientInfo.getPreferences(context);
        this.api = buildApi(endpoint, gson, userAgent, preferences).a(CloudApi.class);
        this.backgroundApi = buildBackgroundApi(endpoint, gson, userAgent, preferences).a(CloudApi.class);
    }

    public void getBeacons(Callback<List<BeaconInfo>> callback) {
        api.getBeacons(wrapCallback(callback));
    }

    public void updateBeacon(BeaconId deviceId, DeviceInfo beaconInfo, Callback<DeviceInfo> callback) {
        api.updateBeacon(deviceId.getIdentifier(), beaconInfo, wrapCallback(callback));
    }

    public static boolean hasAuthCookie(Context context) {
        return ClientInfo.getPreferences(context).contains("auth_cookie");
    }

    /**
     * True with a stored auth cookie, or with a non-empty app id even when no application context
     * is set.
     */
    public static boolean isAuthenticated() {
        return (EstimoteSDK.getApplicationContext() != null && hasAuthCookie(EstimoteSDK.getApplicationContext()))
                || !TextUtils.isEmpty(EstimoteSDK.getAppId());
    }

    public void getBeacon(String macAddress, Callback<DeviceInfo> callback) {
        api.getBeacon(macAddress, wrapCallback(callback));
    }

    /**
     * Fire and forget: success is ignored and a failure is only logged as a warning.
     */
    public void sendTelemetry(List<TelemetryEvent> telemetryEvents) {
        f_2 gson = createGson();
        api.sendTelemetry(gson.a(telemetryEvents), wrapCallback(new Callback<Void>() {
            @Override
            public void success(Void result) {
            }

            @Override
            public void failure(EstimoteCloudException estimoteCloudException) {
                Logger.warn("Unable to send telemetry data " + estimoteCloudException.getMessage());
            }
        }));
    }

    public void sendEvents(List<BeaconEvent> beaconEvents, Callback<Void> callback) {
        f_2 gson = createGson();
        api.sendEvents(gson.a(beaconEvents), wrapCallback(callback));
    }

    /**
     * Key example: major 10 and minor 20 give "<UUID in upper case>:10:20". The capacity of 30 is
     * only an initial size; the 36-character UUID alone exceeds it, so the builder grows.
     */
    public void getBeaconByUuid(UUID uuid, int major, int minor, Callback<BeaconInfo> callback) {
        StringBuilder sb = new StringBuilder(30)
                .append(uuid.toString().toUpperCase()).append(':')
                .append(major).append(':').append(minor);
        api.getBeaconByKey(sb.toString(), wrapCallback(callback));
    }

    //region Helper methods

    private m buildApi(String endpoint, f_2 gson, String userAgent, SharedPreferences preferences) {
        return new m.a_2()
                .a(logLevel())
                .a(new com.estimote.coresdk.e.f.a.c.c_2(gson))
                .a(createAuthInterceptor(userAgent, preferences))
                .a(createErrorHandler())
                .a(endpoint)
                .a();
    }

    // Same as buildApi, but with its own fixed pool of five threads
    private m buildBackgroundApi(String endpoint, f_2 gson, String userAgent, SharedPreferences preferences) {
        return new m.a_2()
                .a(logLevel())
                .a(Executors.newFixedThreadPool(5), null)
                .a(new com.estimote.coresdk.e.f.a.c.c_2(gson))
                .a(createAuthInterceptor(userAgent, preferences))
                .a(createErrorHandler())
                .a(endpoint)
                .a();
    }

    // Replaces the error with one carrying the "message" field of the response body, when present
    private e_2 createErrorHandler() {
        return new e_2() {
            @Override
            public Throwable a(o error) {
                // The original error is returned whenever the body cannot be read or parsed or has
                // no "message" field, because any exception in this block is swallowed.
                Throwable throwable = error;
                try {
                    String responseAsString = k.a(k.a(error.b().e().s_())).p();
                    Type type = new com.estimote.coresdk.e.b.a.a.a.c.a_2<Map<String, String>>() {
                    }.b();
                    Map<String, String> responseMap = new f_2().a(responseAsString, type);
                    // Code 0 means no response was available.
                    int code = (error.b() != null) ? error.b().b() : 0;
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
     * Builds a new instance on every call, with one adapter registered per listed type.
     */
    public static f_2 createGson() {
        return new g_2()
                .a(MacAddress.class, new CloudAdapters.PowerModeAdapter())
                .a(BeaconId.class, new CloudAdapters.SensorAdapter())
                .a(BroadcastingScheme.class, new CloudAdapters.ProfileAdapter())
                .a(BeaconColor.class, new CloudAdapters.ColorAdapter())
                .a(NearableLevel.class, new CloudAdapters.TxPowerAdapter())
                .a(ConditionalBroadcasting.class, new CloudAdapters.FlipModeAdapter())
                .a(ItemCategory.class, new CloudAdapters.ItemCategoryAdapter())
                .a(Date.class, new CloudAdapters.DateAdapter())
                .a(EventType.class, new CloudAdapters.HexAdapter())
                .a(UUID.class, new CloudAdapters.UuidAdapter())
                .a(Telemetry.class, new CloudAdapters.BroadcastingSchemeAdapter())
                .a(Namespace.class, new CloudAdapters.NamespaceAdapter())
                .a(MeshType.class, new CloudAdapters.IdentifierAdapter())
                .b();
    }

    public static j createAuthInterceptor(final String userAgent, final SharedPreferences preferences) {
        return new j() {
            @Override
            public void a(j.a_2 requestFacade) {
                requestFacade.a("Accept", "application/json");
                requestFacade.a("User-Agent", userAgent);
                // A stored cookie wins over app id and token. With neither, no auth header is
                // sent.
                if (preferences.contains("auth_cookie")) {
                    requestFacade.a("Cookie", preferences.getString("auth_cookie", "-"));
                } else if (!TextUtils.isEmpty(EstimoteSDK.getAppId())) {
                    // Basic credentials are built from "appId:appToken".
                    requestFacade.a("Authorization", "Basic " + com.estimote.coresdk.e.e.a.f_2.a(EstimoteSDK.getAppId() + ":" + EstimoteSDK.getAppToken()).b());
                }
            }
        };
    }

    /**
     * Request logging is always off.
     */
    private static m.c_2 logLevel() {
        return m.c_2.NONE;
    }

    /**
     * The callback must not be null, because it is dereferenced when the response arrives. Every
     * error is logged first. A cause that is already an EstimoteCloudException, such as one set by
     * createErrorHandler, passes through unchanged; any other error is wrapped.
     */
    public static <T> a_2<T> wrapCallback(final Callback<T> callback) {
        return new a_2<T>() {
            @Override public void a(T result, com.estimote.coresdk.e.f.a.b.e_2 response) {
                callback.success(result);
            }

            @Override public void a(o retrofiError) {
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
