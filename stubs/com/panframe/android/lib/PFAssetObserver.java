// Stand-in for the PanFrame 360-video SDK's com.panframe.android.lib.PFAssetObserver (not served by any
// registry): told each status an asset reaches.
package com.panframe.android.lib;

public interface PFAssetObserver {
    void onStatusMessage(PFAsset asset, PFAssetStatus status);
}
