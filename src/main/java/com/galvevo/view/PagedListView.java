/*
 * Acts as its own scroll listener and calls loadData once the last row is at least partly visible.
 * isLoading blocks further calls until onLoadComplete, and loadedCount blocks a repeat call for a
 * row count already asked about.
 */
package com.galvevo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its ListViewLoadListener for more rows once the last row shows, and not
 * again until onLoadComplete and a new row count.
 */
public class PagedListView extends ListView implements AbsListView.OnScrollListener {
    private ListViewLoadListener loadListener;
    private boolean isLoading;
    private int loadedCount = -1;

    public PagedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Setting another scroll listener on this list replaces this one and stops the paging.
        setOnScrollListener(this);
    }

    public void setListViewLoadInterface(ListViewLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void onLoadComplete() {
        isLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 20 rows and rows 15 to 19 visible, 15 + 5 >= 20, so loadData runs and
        // loadedCount becomes 20. If the load adds no rows, the count stays 20 and no further call
        // follows. An empty list never loads.
        if (loadListener != null && !isLoading && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != loadedCount) {
            isLoading = true;
            loadedCount = totalItemCount;
            loadListener.loadData();
        }
    }

    public interface ListViewLoadListener {
        void loadData();
    }
}
