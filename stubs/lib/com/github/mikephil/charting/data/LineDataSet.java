// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet: a labelled line and its colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    public interface ValueFormatter {
        String getFormattedValue(float value, Entry entry, int dataSetIndex, LineChart chart);
    }

    private final List<Entry> entries;
    private final String label;
    private int color = Color.rgb(140, 234, 255), circleColor = color, circleHoleColor = Color.WHITE;
    private boolean drawCircleHole = true;
    private ValueFormatter valueFormatter;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setCircleColorHole(int color) {
        circleHoleColor = color;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    @Override
    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    @Override
    public int getCircleHoleColor() {
        return circleHoleColor;
    }

    @Override
    public boolean isDrawCircleHoleEnabled() {
        return drawCircleHole;
    }

    @Override
    public String getFormattedValue(Entry entry, int dataSetIndex, LineChart chart) {
        if (valueFormatter != null)
            return valueFormatter.getFormattedValue(entry.getY(), entry, dataSetIndex, chart);
        // Without a formatter the text is the float's plain form, such as "3.0", while
        // MPAndroidChart's default formatter rounds it to a set number of decimals.
        return String.valueOf(entry.getY());
    }
}
