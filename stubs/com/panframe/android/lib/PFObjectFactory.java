// Stand-in for the PanFrame 360-video SDK's com.panframe.android.lib.PFObjectFactory (not served by any
// registry): makes the panorama view and the video assets it shows.
package com.panframe.android.lib;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public final class PFObjectFactory {
    private PFObjectFactory() {
    }

    public static PFView view(Activity activity) {
        return new PFView(activity);
    }

    public static PFAsset assetFromUri(Context context, Uri uri, PFAssetObserver observer) {
        return new PFAsset(uri, observer);
    }
}
