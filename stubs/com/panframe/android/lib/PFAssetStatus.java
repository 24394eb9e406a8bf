// Stand-in for the PanFrame 360-video SDK's com.panframe.android.lib.PFAssetStatus (not served by any
// registry): the states an asset reports to its observer.
package com.panframe.android.lib;

public enum PFAssetStatus {
    LOADED, DOWNLOADING, DOWNLOADED, DOWNLOADCANCELLED, PLAYING, PAUSED, STOPPED, COMPLETE, ERROR
}
