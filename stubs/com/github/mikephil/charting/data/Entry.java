// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry (not served by any registry):
// one value of a chart, with an optional object the caller ties to it.
package com.github.mikephil.charting.data;

public class Entry {
    private final float y;
    private Object data;

    public Entry(float x, float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
