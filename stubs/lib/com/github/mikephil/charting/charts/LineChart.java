// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart: a View drawing its data sets as lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis leftAxis = new YAxis(), rightAxis = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private Description description = new Description();
    /**
     * Both flags are only stored: this stub reads no touch input, so the chart never zooms or
     * scrolls, unlike MPAndroidChart.
     */
    private boolean pinchZoom, doubleTapToZoom = true;
    private float xMin, xMax, yMin, yMax;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? leftAxis : rightAxis;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    /** Recomputes the data's x and y bounds. */
    public void notifyDataSetChanged() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        if (data != null)
            for (ILineDataSet set : data.getDataSets())
                for (Entry e : set.getEntries()) {
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
        if (xMin > xMax) {
            xMin = yMin = 0;
            xMax = yMax = 1;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        // The margins are fixed numbers of dp here, while MPAndroidChart works its offsets out
        // from the label sizes and the legend, so wide labels do not widen them in this stub.
        float left = 32 * d, top = 12 * d, right = getWidth() - 32 * d, bottom = getHeight() - 48 * d;
        float[] lRange = range(leftAxis), rRange = range(rightAxis);
        paint.setStrokeWidth(d);
        paint.setTextSize(xAxis.textSize * d);
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(right, top, right, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        // y labels, evenly spaced, with a grid line each
        for (int i = 0; i < leftAxis.labelCount; i++) {
            float f = leftAxis.labelCount > 1 ? (float) i / (leftAxis.labelCount - 1) : 0;
            float y = bottom - f * (bottom - top);
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left, y, right, y, paint);
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(number(lRange[0] + f * (lRange[1] - lRange[0])), left - 3 * d, y, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(number(rRange[0] + f * (rRange[1] - rRange[0])), right + 3 * d, y, paint);
        }
        // x labels, one per step of granularity
        float step = xAxis.granularity;
        if (xAxis.labelCount > 1)
            step = Math.max(step, (xMax - xMin) / (xAxis.labelCount - 1));
        paint.setTextAlign(Paint.Align.CENTER);
        for (float v = xMin; v <= xMax && step > 0; v += step) {
            float x = xPos(v, left, right);
            if (xAxis.drawGridLines) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, top, x, bottom, paint);
            }
            paint.setColor(Color.DKGRAY);
            float y = xAxis.position == XAxis.XAxisPosition.BOTTOM ? bottom + (xAxis.yOffset + xAxis.textSize) * d : top - 2 * d;
            canvas.save();
            canvas.rotate(xAxis.labelRotationAngle, x, y);
            canvas.drawText(xAxis.getFormattedLabel(v), x, y, paint);
            canvas.restore();
        }
        if (data == null)
            return;
        float legendX = left;
        for (int k = 0; k < data.getDataSets().size(); k++) {
            ILineDataSet set = data.getDataSets().get(k);
            Float px = null, py = null;
            for (Entry e : set.getEntries()) {
                float x = xPos(e.getX(), left, right);
                // Every set is placed against the left axis range; the right axis only gets labels
                // from its own range. MPAndroidChart places each set against the axis it depends
                // on, which is the left one unless changed.
                float y = bottom - (e.getY() - lRange[0]) / (lRange[1] - lRange[0]) * (bottom - top);
                paint.setColor(set.getColor());
                if (px != null)
                    canvas.drawLine(px, py, x, y, paint);
                px = x;
                py = y;
            }
            for (Entry e : set.getEntries()) {
                float x = xPos(e.getX(), left, right);
                float y = bottom - (e.getY() - lRange[0]) / (lRange[1] - lRange[0]) * (bottom - top);
                paint.setColor(set.getColor());
                canvas.drawCircle(x, y, 4 * d, paint);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, 3 * d, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, 1.5f * d, paint);
                }
                paint.setColor(Color.DKGRAY);
                canvas.drawText(set.getFormattedValue(e, k, this), x, y - 6 * d, paint);
            }
            // legend: a colour square and the set's label
            paint.setColor(set.getColor());
            canvas.drawRect(legendX, getHeight() - 10 * d, legendX + 6 * d, getHeight() - 4 * d, paint);
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(set.getLabel(), legendX + 9 * d, getHeight() - 4 * d, paint);
            legendX += paint.measureText(set.getLabel()) + 20 * d;
            paint.setTextAlign(Paint.Align.CENTER);
        }
        if (description != null && description.getText().length() > 0) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - 4 * d, getHeight() - 4 * d, paint);
        }
    }

    private float xPos(float v, float left, float right) {
        return xMax > xMin ? left + (v - xMin) / (xMax - xMin) * (right - left) : (left + right) / 2;
    }

    private float[] range(YAxis axis) {
        float lo = axis.axisMinimum != null ? axis.axisMinimum : yMin;
        float hi = axis.axisMaximum != null ? axis.axisMaximum : yMax;
        return new float[]{lo, hi > lo ? hi : lo + 1};
    }

    private static String number(float v) {
        return v == (int) v ? String.valueOf((int) v) : String.format("%.1f", v);
    }
}
