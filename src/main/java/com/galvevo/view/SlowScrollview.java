/*
 * A ScrollView that flings at half speed and never scrolls on its own to bring a focused child
 * into view; the four constructors pass straight through to ScrollView.
 */
package com.galvevo.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SlowScrollview extends ScrollView {
	public SlowScrollview(Context context) {
		super(context);
	}

	public SlowScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlowScrollview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlowScrollview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	// Halves the fling speed
	@Override
	public void fling(int velocityY) {
		// Integer division truncates toward zero, so 3001 becomes 1500 and -5 becomes -2.
		super.fling(velocityY/2);
	}

	// Stops automatic scrolling to a focused child
	@Override
	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		return 0;
	}
}
