// Stand-in for the PanFrame 360-video SDK's com.panframe.android.lib.PFNavigationMode (not served by any
// registry): how the view looks around, by touch or by the device's motion.
package com.panframe.android.lib;

public enum PFNavigationMode {
    TOUCH, MOTION
}
