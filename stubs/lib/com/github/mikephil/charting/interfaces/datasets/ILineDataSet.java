// Stand-in for MPAndroidChart's ILineDataSet: what LineChart reads from a line's data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {

    List<Entry> getEntries();

    String getLabel();

    int getColor();

    int getCircleColor();

    int getCircleHoleColor();

    boolean isDrawCircleHoleEnabled();

    String getFormattedValue(Entry entry, int dataSetIndex, LineChart chart);
}
