/*
 * Adds a header row to a ListView that cannot be selected and is hidden by a negative top padding,
 * and drives it through the four states kept in state. onTouchEvent tracks a drag made while
 * position 0 shows and turns half its length into header padding and a state. On lifting it starts
 * a refresh or collapses the header. changeHeaderViewByState sets the texts, and the padding for
 * REFRESHING and DONE. Every event still reaches ListView, so the list scrolls as usual.
 */
package com.galvevo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with one header row: pulling the list down past the header's height and letting go
 * calls the OnRefreshListener. Item positions are one more than the adapter's.
 */
public class RefreshListView extends ListView {
    private static final int RELEASE_TO_REFRESH = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int DONE = 3;

    private TextView header;
    private int headerHeight;
    private int pad;
    private int state = DONE;
    private float startY = -1;
    private OnRefreshListener refreshListener;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pad = (int) (15 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 0, 0, pad);
        header.setText("下拉刷新");
        header.measure(0, 0);
        // headerHeight is the text height plus the bottom pad, so a top padding of minus it leaves
        // the row zero high.
        headerHeight = header.getMeasuredHeight();
        header.setPadding(0, -headerHeight, 0, pad);
        addHeaderView(header, null, false);
    }

    public void setonRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void onRefreshComplete() {
        changeHeaderViewByState(DONE);
    }

    public void changeHeaderViewByState(int state) {
        this.state = state;
        switch (state) {
            // The two dragging states change only the text; onTouchEvent sets their padding before
            // calling here.
            case RELEASE_TO_REFRESH:
                header.setText("松开刷新");
                break;
            case PULL_TO_REFRESH:
                header.setText("下拉刷新");
                break;
            case REFRESHING:
                header.setPadding(0, 0, 0, pad);
                header.setText("正在刷新...");
                break;
            default:
                header.setPadding(0, -headerHeight, 0, pad);
                header.setText("下拉刷新");
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A startY of -1 means no pull is tracked; a drag that begins lower down is picked
                // up on MOVE once position 0 comes into view.
                startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startY < 0 && getFirstVisiblePosition() == 0) {
                    startY = ev.getY();
                }
                if (startY >= 0 && state != REFRESHING) {
                    // Example: headerHeight 90 and a 150 px drag give dy 75, top padding -15 and
                    // PULL_TO_REFRESH; 250 px gives dy 125, padding 35 and RELEASE_TO_REFRESH.
                    // Moving back to or above the start collapses the header.
                    int dy = (int) (ev.getY() - startY) / 2;
                    if (dy > 0) {
                        header.setPadding(0, dy - headerHeight, 0, pad);
                        changeHeaderViewByState(dy > headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
                    } else if (state != DONE) {
                        changeHeaderViewByState(DONE);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startY = -1;
                // UP and CANCEL are handled alike, so ending in RELEASE_TO_REFRESH starts a
                // refresh either way; the header stays open until onRefreshComplete.
                if (state == RELEASE_TO_REFRESH) {
                    changeHeaderViewByState(REFRESHING);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else if (state == PULL_TO_REFRESH) {
                    changeHeaderViewByState(DONE);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
