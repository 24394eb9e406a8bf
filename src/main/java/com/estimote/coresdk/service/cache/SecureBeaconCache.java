/*
 * Resolves a secure beacon region into one carrying the real UUID, major and minor from the cloud.
 * fetch passes on only regions that SecureBeaconValidator accepts, and logs a warning and stops
 * when the cloud client is not authenticated. Otherwise it asks a ResultCache keyed by region,
 * whose fetcher looks the beacon up by the region's UUID, major and minor. The callback fires only
 * for a found beacon; invalid regions, missing credentials, not-found and other errors all end
 * without a call.
 */
package com.estimote.coresdk.service.cache;

import com.estimote.coresdk.cloud.api.CloudClient;
import com.estimote.coresdk.cloud.callback.CloudCallback;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.common.error.ServerError;
import com.estimote.coresdk.common.logging.Logger;
import com.estimote.coresdk.common.internal.utils.ResultCache;
import com.estimote.coresdk.packet.SecureBeaconRegion;
import com.estimote.coresdk.service.util.SecureBeaconValidator;

public class SecureBeaconCache {

    private final ResultCache<SecureBeaconRegion, BeaconInfo> cache =
            new ResultCache<SecureBeaconRegion, BeaconInfo>(new ResultCache.Fetcher<SecureBeaconRegion, BeaconInfo>() {
                @Override
                public void fetch(final SecureBeaconRegion region,
                                 final ResultCache.Callback<BeaconInfo> callback) {
                    getApi().getBeaconByUuid(region.getProximityUUID(), region.getMajor(), region.getMinor(),
                            new CloudCallback<BeaconInfo>() {
                                @Override
                                public void success(BeaconInfo response) {
                                    callback.onResult(response);
                                }

                                @Override
                                public void failure(ServerError error) {
                                    // A 404 is treated as no such beacon and passed on as a null
                                    // result, while other status codes go to onError.
                                    if (error.statusCode == 404) {
                                        callback.onResult(null);
                                    } else {
                                        callback.onError();
                                    }
                                }
                            });
                }
            });

    public void fetch(final SecureBeaconRegion region, final SecureResultCallback callback) {
        if (SecureBeaconValidator.isValid(region)) {
            if (!hasCredentials()) {
                Logger.warn("SecureBeaconRegion used without AppID and AppToken being set. " +
                        "See EstimoteSDK#initialize in order to resolve Secure UUID beacons");
            } else {
                cache.get(region, new ResultCache.Callback<BeaconInfo>() {
                    @Override
                    public void onResult(BeaconInfo result) {
                        if (result != null) {
                            // The cloud supplies UUID, major and minor; identifier, options and
                            // tag are carried over from the requested region.
                            SecureBeaconRegion secureResult = new SecureBeaconRegion(
                                    result.uuid, region.getIdentifier(), result.major, result.minor,
                                    region.getOptions(), region.getTag());
                            callback.onResult(secureResult);
                        }
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        }
    }

    /**
     * Protected, as is getApi, so a subclass can replace the credential check and the client.
     */
    protected boolean hasCredentials() {
        return CloudClient.getInstance().isAuthenticated();
    }

    protected CloudClient getApi() {
        return CloudClient.getInstance();
    }

    public interface SecureResultCallback {
        void onResult(SecureBeaconRegion secureResult);
    }
}
