// Stand-in for AndroidPicker's cn.qqtheme.framework.picker.DatePicker: a bottom dialog with year, month and day wheels.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

public class DatePicker {

    public interface OnDatePickListener {
    }

    public interface OnYearMonthDayPickListener extends OnDatePickListener {
        void onDatePicked(String year, String month, String day);
    }

    public interface OnWheelListener {
        void onYearWheeled(int index, String year);

        void onMonthWheeled(int index, String month);

        void onDayWheeled(int index, String day);
    }

    private final Dialog dialog;
    private final LinearLayout topBar;
    private final View topLine;
    private final TextView cancel, title, submit;
    private final NumberPicker yearWheel, monthWheel, dayWheel;
    private int[] start = {2000, 1, 1}, end = {2050, 12, 31};
    private int year = 2000, month = 1, day = 1;
    private boolean resetWhileWheel = true, useWeight;
    private int dividerColor, pressedTextColor, textColor;
    private OnDatePickListener onDatePickListener;
    private OnWheelListener onWheelListener;

    public DatePicker(Activity activity) {
        dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        topBar = new LinearLayout(activity);
        cancel = new TextView(activity);
        cancel.setText("取消");
        title = new TextView(activity);
        title.setGravity(Gravity.CENTER);
        submit = new TextView(activity);
        submit.setText("确定");
        topBar.addView(cancel);
        topBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        topBar.addView(submit);
        root.addView(topBar);
        topLine = new View(activity);
        root.addView(topLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        LinearLayout wheels = new LinearLayout(activity);
        yearWheel = new NumberPicker(activity);
        monthWheel = new NumberPicker(activity);
        dayWheel = new NumberPicker(activity);
        for (NumberPicker wheel : new NumberPicker[]{yearWheel, monthWheel, dayWheel}) {
            wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(wheels);
        dialog.setContentView(root);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        cancel.setOnClickListener(v -> dialog.dismiss());
        submit.setOnClickListener(v -> {
            dialog.dismiss();
            if (onDatePickListener instanceof OnYearMonthDayPickListener)
                ((OnYearMonthDayPickListener) onDatePickListener).onDatePicked(
                        getSelectedYear(), getSelectedMonth(), getSelectedDay());
        });
        yearWheel.setOnValueChangedListener((p, old, v) -> {
            year = v;
            if (resetWhileWheel)
                month = day = 1;
            refresh();
            if (onWheelListener != null)
                onWheelListener.onYearWheeled(v - p.getMinValue(), getSelectedYear());
        });
        monthWheel.setOnValueChangedListener((p, old, v) -> {
            month = v;
            if (resetWhileWheel)
                day = 1;
            refresh();
            if (onWheelListener != null)
                onWheelListener.onMonthWheeled(v - p.getMinValue(), getSelectedMonth());
        });
        dayWheel.setOnValueChangedListener((p, old, v) -> {
            day = v;
            if (onWheelListener != null)
                onWheelListener.onDayWheeled(v - p.getMinValue(), getSelectedDay());
        });
    }

    /** Keeps the selection inside the range and sets each wheel's bounds from it. */
    private void refresh() {
        year = Math.max(start[0], Math.min(end[0], year));
        int mMin = year == start[0] ? start[1] : 1, mMax = year == end[0] ? end[1] : 12;
        month = Math.max(mMin, Math.min(mMax, month));
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, 1);
        int dMin = year == start[0] && month == start[1] ? start[2] : 1;
        int dMax = year == end[0] && month == end[1] ? end[2] : c.getActualMaximum(Calendar.DAY_OF_MONTH);
        day = Math.max(dMin, Math.min(dMax, day));
        setWheel(yearWheel, start[0], end[0], year);
        setWheel(monthWheel, mMin, mMax, month);
        setWheel(dayWheel, dMin, dMax, day);
    }

    private static void setWheel(NumberPicker wheel, int min, int max, int value) {
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setValue(value);
    }

    public void setRangeStart(int year, int month, int day) {
        start = new int[]{year, month, day};
    }

    public void setRangeEnd(int year, int month, int day) {
        end = new int[]{year, month, day};
    }

    public void setSelectedItem(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public String getSelectedYear() {
        return String.valueOf(year);
    }

    public String getSelectedMonth() {
        return String.valueOf(month);
    }

    public String getSelectedDay() {
        return String.valueOf(day);
    }

    public void setResetWhileWheel(boolean reset) {
        resetWhileWheel = reset;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    /**
     * Only stored here: this stub gives each wheel a weight of 1 whatever the flag, while
     * AndroidPicker shares the width out by weight only when it is set.
     */
    public void setUseWeight(boolean useWeight) {
        this.useWeight = useWeight;
    }

    public void setTopPadding(int padding) {
        topBar.setPadding(padding, padding, padding, padding);
    }

    public void setTopLineColor(int color) {
        topLine.setBackgroundColor(color);
    }

    /**
     * Only stored; the platform NumberPicker wheels here never use it, while AndroidPicker draws
     * the wheel dividers in this colour.
     */
    public void setDividerColor(int color) {
        dividerColor = color;
    }

    public void setPressedTextColor(int color) {
        pressedTextColor = color;
    }

    public void setSubmitTextColor(int color) {
        submit.setTextColor(color);
    }

    public void setTitleTextColor(int color) {
        title.setTextColor(color);
    }

    public void setCancelTextColor(int color) {
        cancel.setTextColor(color);
    }

    /**
     * Only stored; the wheel text keeps the platform colours in this stub, while AndroidPicker
     * colours the wheel items with it.
     */
    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public void setOnDatePickListener(OnDatePickListener listener) {
        onDatePickListener = listener;
    }

    public void setOnWheelListener(OnWheelListener listener) {
        onWheelListener = listener;
    }

    public void show() {
        refresh();
        dialog.show();
    }
}
