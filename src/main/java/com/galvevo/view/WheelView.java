/*
 * Shows items as rows itemHeight (40 dp) high in a ScrollView sized to 2 * offset + 1 rows. Offset
 * blank rows at each end let any item scroll to the middle. Lifting a finger starts scrollChecker,
 * which polls until scrolling stops, snaps to the nearest row and reports a changed selection.
 * select paints the middle item black and the rest grey. Set offset before setItems, which builds
 * the rows from it.
 */
package com.galvevo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items: offset blank rows above and below, the middle row is the
 * selection. When a scroll stops the wheel snaps to a row and reports it to its listener.
 */
public class WheelView extends ScrollView {
    private LinearLayout views;
    private List<String> items = new ArrayList<>();
    private int offset = 1;
    private int itemHeight;
    private int selectedIndex;
    private int lastScrollY;
    private OnWheelViewListener onWheelViewListener;

    private final Runnable scrollChecker = new Runnable() {
        @Override
        public void run() {
            // A fling keeps scrolling after the finger lifts, so the check repeats until two
            // readings 50 ms apart match.
            if (getScrollY() != lastScrollY) {
                lastScrollY = getScrollY();
                postDelayed(this, 50);
                return;
            }
            // Example: itemHeight 120 and scrollY 250 give 2.08, which rounds to row 2 and snaps
            // to 240. The index is clamped to the list; an empty list gives 0 and reports nothing.
            int index = Math.max(0, Math.min(Math.round((float) getScrollY() / itemHeight), items.size() - 1));
            smoothScrollTo(0, index * itemHeight);
            if (index != selectedIndex && !items.isEmpty()) {
                select(index);
                if (onWheelViewListener != null) {
                    onWheelViewListener.onSelected(index, items.get(index));
                }
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setItems(List<String> list) {
        items = list;
        views.removeAllViews();
        // Runs from -offset to size + offset - 1, so offset blank rows surround the items; for
        // example, 3 items with offset 1 make 5 rows.
        for (int i = -offset; i < list.size() + offset; i++) {
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(16);
            tv.setText(i >= 0 && i < list.size() ? list.get(i) : "");
            views.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        }
        // Resets the highlight to the first item without calling the listener.
        select(0);
        requestLayout();
    }

    public void setSeletion(int position) {
        select(position);
        // Posted so the scroll runs after the new rows are laid out; the listener is not called.
        post(() -> scrollTo(0, position * itemHeight));
    }

    public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
        this.onWheelViewListener = onWheelViewListener;
    }

    private void select(int index) {
        selectedIndex = index;
        for (int i = 0; i < views.getChildCount(); i++) {
            ((TextView) views.getChildAt(i)).setTextColor(i == index + offset ? Color.BLACK : Color.GRAY);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            lastScrollY = getScrollY();
            postDelayed(scrollChecker, 50);
        }
        return super.onTouchEvent(ev);
    }

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }
}
