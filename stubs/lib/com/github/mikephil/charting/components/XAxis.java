// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis: x label settings read by LineChart.
package com.github.mikephil.charting.components;

public class XAxis {

    public enum XAxisPosition { TOP, BOTTOM }

    public interface ValueFormatter {
        String getFormattedValue(float value, XAxis axis);
    }

    public XAxisPosition position = XAxisPosition.TOP;
    public boolean drawGridLines = true;
    public float labelRotationAngle, textSize = 10f, granularity = 1f, yOffset = 5f;
    public int labelCount = 6;
    public ValueFormatter valueFormatter;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setYOffset(float offset) {
        yOffset = offset;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /**
     * Without a formatter the label is the float's plain text, such as "1.0", while
     * MPAndroidChart's default formatter rounds it to the axis's decimals.
     */
    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value);
    }
}
