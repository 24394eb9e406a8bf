// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (not served by any registry):
// the chart's legend. This stand-in draws none; it keeps only whether one is wanted.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
