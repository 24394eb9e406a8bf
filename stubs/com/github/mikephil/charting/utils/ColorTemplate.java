// Stand-in for MPAndroidChart's com.github.mikephil.charting.utils.ColorTemplate (not served by any registry):
// colour helpers.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public final class ColorTemplate {
    private ColorTemplate() {
    }

    /** An opaque colour from "#RRGGBB" (the leading # is optional). */
    public static int rgb(String hex) {
        int rgb = Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
        return Color.rgb((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }
}
