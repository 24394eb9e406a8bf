// Stand-in for the PanFrame 360-video SDK's com.panframe.android.lib.PFView (not served by any registry):
// a renderer, so a plain stand-in. Its view is a plain black View that draws nothing of the asset; the
// mode (0 flat, other values the side-by-side glasses mode) and the navigation mode are only kept.
package com.panframe.android.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class PFView {
    private View view;
    private PFAsset asset;
    private PFNavigationMode navigationMode = PFNavigationMode.TOUCH;
    private int mode;

    PFView(Activity activity) {
        view = new View(activity);
        view.setBackgroundColor(Color.BLACK);
    }

    public View getView() {
        return view;
    }

    public void displayAsset(PFAsset asset) {
        this.asset = asset;
    }

    public void setNavigationMode(PFNavigationMode navigationMode) {
        this.navigationMode = navigationMode;
    }

    public void setMode(int mode, float sideBySideRatio) {
        this.mode = mode;
    }

    public void handleOrientationChange() {
        view.requestLayout();
    }

    public void release() {
        asset = null;
    }
}
