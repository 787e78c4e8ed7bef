/*
 * Draws the current month in a 7 x 7 grid. The first row holds the weekday names from Sunday on;
 * the later rows hold the days, shifted so day 1 sits under its weekday. Each day asks the adapter
 * for its type by zero-based index, and SIGNED days get a main-colour circle with white text.
 */
package com.galvevo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galvevo.R;
import com.galvevo.adapter.CalendarAdapter;

import java.util.Calendar;

/**
 * The current month as a grid of week rows under a weekday row; the adapter's SIGNED days are
 * drawn in a filled circle.
 */
public class SignView extends View {
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CalendarAdapter adapter;

    public enum DayType {
        SIGNED, UNSIGNED
    }

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdapter(CalendarAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Calendar calendar = Calendar.getInstance();
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // The Sunday-based column of day 1, from 0 to 6. The last cell is at most 6 + 31 + 6 = 43,
        // which is row 6, so the days fit below the header.
        int first = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        float w = getWidth() / 7f;
        float h = getHeight() / 7f;
        paint.setTextSize(Math.min(w, h) / 3);
        for (int i = 0; i < 7 + days; i++) {
            // Example: a month starting on a Wednesday has first 3, so day 1 (i = 7) goes to cell
            // 10, column 3 of row 1.
            int cell = i < 7 ? i : i + first;
            float x = (cell % 7 + 0.5f) * w;
            float y = (cell / 7 + 0.5f) * h;
            paint.setColor(Color.GRAY);
            if (i >= 7 && adapter != null && adapter.getType(i - 7) == DayType.SIGNED) {
                paint.setColor(getResources().getColor(R.color.colorMain));
                canvas.drawCircle(x, y, Math.min(w, h) * 0.4f, paint);
                paint.setColor(Color.WHITE);
            } else if (i >= 7) {
                paint.setColor(Color.BLACK);
            }
            String text = i < 7 ? WEEK[i] : String.valueOf(i - 6);
            // Shifting by half of descent plus ascent centres the glyphs vertically on y.
            canvas.drawText(text, x, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
