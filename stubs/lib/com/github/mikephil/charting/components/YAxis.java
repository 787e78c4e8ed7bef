// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis: one side's range and label count.
package com.github.mikephil.charting.components;

public class YAxis {

    public enum AxisDependency { LEFT, RIGHT }

    public int labelCount = 6;
    public Float axisMinimum, axisMaximum;

    /**
     * force is ignored; LineChart always spaces the labels evenly from the bottom to the top of
     * the range.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }
}
