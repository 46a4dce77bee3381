package com.renronix.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Parent pager of the nearby screen. While the nearby map is shown, horizontal drags belong to the
 * map, so the nearby screen turns page swiping off; in list mode it turns it back on.
 */
public class HomeViewPager extends ViewPager {

    private boolean nearbyShouldScroll = true;

    public HomeViewPager(Context context) {
        super(context);
    }

    public HomeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return nearbyShouldScroll && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return nearbyShouldScroll && super.onInterceptTouchEvent(event);
    }

    public void setNearbyShouldScroll(boolean shouldScroll) {
        this.nearbyShouldScroll = shouldScroll;
    }
}
