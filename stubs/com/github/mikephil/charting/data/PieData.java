// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieData (not served by any registry):
// the data of a pie chart, one data set; the value settings made here apply to that set.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

public class PieData {
    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public void setValueTypeface(Typeface typeface) {
        dataSet.setValueTypeface(typeface);
    }

    public void setValueTextColor(int color) {
        dataSet.setValueTextColor(color);
    }
}
