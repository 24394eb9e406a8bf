// Stand-in for MPAndroidChart's com.github.mikephil.charting.animation.Easing (not served by any registry):
// the easing curves of chart animations (only the one the project uses).
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        EaseInOutQuad
    }
}
