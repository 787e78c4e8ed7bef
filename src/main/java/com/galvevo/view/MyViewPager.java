/*
 * Turns a ViewPager's swiping on and off through the public isScroll field. With isScroll false
 * the pager neither intercepts nor handles touches, so they go to the pages or stay unhandled.
 */
package com.galvevo.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that follows swipes only while isScroll is true.
 */
public class MyViewPager extends ViewPager {
    public boolean isScroll = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isScroll && super.onTouchEvent(ev);
    }
}
