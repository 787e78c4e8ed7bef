/*
 * Adds nothing to RefreshListView; it keeps the same header row and pull-to-refresh behaviour.
 */
package com.galvevo.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The older name of RefreshListView.
 */
public class MyListView2 extends RefreshListView {

    public MyListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
