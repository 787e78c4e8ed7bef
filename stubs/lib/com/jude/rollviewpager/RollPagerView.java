// Stand-in for RollViewPager's com.jude.rollviewpager.RollPagerView: a ViewPager that rolls through its pages.
package com.jude.rollviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jude.rollviewpager.adapter.LoopPagerAdapter;

/**
 * Only the pager is added: this stub shows no page indicator, unlike RollViewPager, which draws
 * one over the pages by default.
 */
public class RollPagerView extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private static final int DELAY = 4000;
    private final ViewPager pager;
    private OnItemClickListener onItemClickListener;
    private final Runnable roll = new Runnable() {
        @Override
        public void run() {
            if (pager.getAdapter() != null && pager.getAdapter().getCount() > 1)
                pager.setCurrentItem((pager.getCurrentItem() + 1) % pager.getAdapter().getCount());
            postDelayed(this, DELAY);
        }
    };

    public RollPagerView(Context context) {
        this(context, null);
    }

    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ViewPager getViewPager() {
        return pager;
    }

    public void setAdapter(LoopPagerAdapter adapter) {
        pager.setAdapter(adapter);
        pager.setCurrentItem(adapter.getStartPosition(), false);
        removeCallbacks(roll);
        postDelayed(roll, DELAY);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Called by the adapter when a page is tapped, with the page's real position. */
    public void onItemClick(int position) {
        if (onItemClickListener != null)
            onItemClickListener.onItemClick(position);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(roll);
        postDelayed(roll, DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(roll);
        super.onDetachedFromWindow();
    }
}
