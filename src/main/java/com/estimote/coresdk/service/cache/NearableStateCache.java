/*
 * Fills in a Nearable's color and category from cloud device info, with lookups routed through a
 * ResultCache keyed by nearable. fetch mutates the nearable it is given and hands that same object
 * back. It uses UNKNOWN for both fields when the cloud returns nothing or the lookup errors. Each
 * time the fetcher runs, it also reports the packet's firmware type back to the cloud.
 */
package com.estimote.coresdk.service.cache;

import com.estimote.coresdk.cloud.api.CloudClient;
import com.estimote.coresdk.cloud.callback.CloudCallback;
import com.estimote.coresdk.cloud.model.BeaconColor;
import com.estimote.coresdk.cloud.model.ItemCategory;
import com.estimote.coresdk.cloud.model.DeviceInfo;
import com.estimote.coresdk.common.error.ServerError;
import com.estimote.coresdk.common.internal.utils.ResultCache;
import com.estimote.coresdk.packet.Nearable;
import com.estimote.coresdk.identifier.BeaconId;

public class NearableStateCache {

  private final ResultCache<Nearable, DeviceInfo> cache =
      new ResultCache<Nearable, DeviceInfo>(new ResultCache.Fetcher<Nearable, DeviceInfo>() {

        @Override public void fetch(Nearable nearable, final ResultCache.Callback<DeviceInfo> callback) {
          // A cloud failure is turned into a null result rather than an error, which fetch then
          // maps to UNKNOWN.
          CloudClient.getInstance().getBeacon(nearable.identifier, new CloudCallback<DeviceInfo>() {
            @Override public void success(DeviceInfo response) {
              callback.onResult(response);
            }

            @Override public void failure(ServerError error) {
              callback.onResult(null);
            }
          });
          // Called right after the request is issued, not after it completes, so the update goes
          // out whatever the lookup returns.
          saveState(nearable);
        }
      });

  public void fetch(final Nearable nearable, final StateCallback callback) {
    cache.get(nearable, new ResultCache.Callback<DeviceInfo>() {

      @Override public void onResult(DeviceInfo response) {
        if (response != null) {
          nearable.color = response.color;
          nearable.category = response.category;
          callback.onResult(nearable);
        } else {
          nearable.color = BeaconColor.UNKNOWN;
          nearable.category = ItemCategory.UNKNOWN;
          callback.onResult(nearable);
        }
      }

      @Override public void onError() {
        nearable.color = BeaconColor.UNKNOWN;
        nearable.category = ItemCategory.UNKNOWN;
        callback.onResult(nearable);
      }
    });
  }

  /**
   * Only the flags that apply are set to true; the update's outcome is ignored in both callbacks.
   */
  private void saveState(Nearable nearable) {
    DeviceInfo parameter = new DeviceInfo();
    parameter.identifier = nearable.identifier;

    if (nearable.isAppFirmware()) {
      parameter.appFirmware = true;
    }
    if (nearable.isBootloaderFirmware()) {
      parameter.bootloaderFirmware = true;
    }
    CloudClient.getInstance().updateBeacon(BeaconId.fromIdentifier(nearable.identifier), parameter, new CloudCallback<DeviceInfo>() {
      @Override public void success(DeviceInfo response) {
      }

      @Override public void failure(ServerError error) {
      }
    });
  }

  public interface StateCallback {
    void onResult(Nearable nearable);
  }
}
