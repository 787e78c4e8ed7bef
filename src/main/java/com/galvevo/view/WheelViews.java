package com.galvevo.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The wheel used by the grade, type and class pickers; the same as WheelView.
 */
public class WheelViews extends WheelView {

    public WheelViews(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
