package com.renronix.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Parent pager of the nearby screen. While the nearby map is shown, horizontal drags belong to the
 * map, so the nearby screen turns page swiping off; in list mode it turns it back on.
 */
public class HomeViewPager extends CustomViewPager {

    public HomeViewPager(Context context) {
        super(context);
    }

    public HomeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNearbyShouldScroll(boolean shouldScroll) {
        setPagingEnabled(shouldScroll);
    }
}
