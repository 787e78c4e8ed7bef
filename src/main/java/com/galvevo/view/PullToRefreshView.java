/*
 * Adds a header TextView above the layout's own children and hides it with a negative top padding
 * equal to its height. onInterceptTouchEvent takes over a downward drag only when the first
 * content child cannot scroll further up. onTouchEvent then lowers the header by half the drag.
 * Letting go past headerHeight keeps it open and calls the listener until onRefreshComplete
 * collapses it.
 */
package com.galvevo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical LinearLayout with a hidden header above its children: pulling down while the content
 * is at its top and letting go past the header's height calls the OnRefreshListener.
 */
public class PullToRefreshView extends LinearLayout {
    private TextView header;
    private int headerHeight;
    private int pad;
    private boolean refreshing;
    private float startY;
    private OnRefreshListener refreshListener;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pad = (int) (15 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 0, 0, pad);
        header.setText("下拉刷新");
        // Measured unconstrained with no top padding, so headerHeight is the text height plus the
        // bottom pad; a top padding of minus that leaves the header zero high.
        header.measure(0, 0);
        headerHeight = header.getMeasuredHeight();
        header.setPadding(0, -headerHeight, 0, pad);
        // Index 0 puts the header before the children inflated from XML, so the first of them sits
        // at index 1, the child checked for scrolling.
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setPadding(0, -headerHeight, 0, pad);
        header.setText("下拉刷新");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !refreshing) {
            // Needs a downward move beyond the touch slop and content already at its top, or no
            // content at all. While refreshing nothing is intercepted, so the children keep their
            // touches.
            View content = getChildCount() > 1 ? getChildAt(1) : null;
            return ev.getY() - startY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && (content == null || !content.canScrollVertically(-1));
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return true;
        }
        // Half the drag moves the header. For example, with headerHeight 90 a 200 px drag gives dy
        // 100, which is past 90, so the release text shows and lifting the finger refreshes.
        int dy = (int) (ev.getY() - startY) / 2;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                header.setPadding(0, Math.max(dy, 0) - headerHeight, 0, pad);
                header.setText(dy > headerHeight ? "松开刷新" : "下拉刷新");
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (ev.getAction() == MotionEvent.ACTION_UP && dy > headerHeight) {
                    refreshing = true;
                    header.setPadding(0, 0, 0, pad);
                    header.setText("正在刷新...");
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else {
                    onRefreshComplete();
                }
                break;
        }
        return true;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
