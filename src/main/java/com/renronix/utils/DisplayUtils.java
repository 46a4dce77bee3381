package com.renronix.utils;

import android.content.Context;

/**
 * Converts dp to pixels and reads the screen width, both from the context's display metrics.
 */
public class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Rounds to the nearest pixel, so 16 dp gives 32 px at density 2 and 24 px at density 1.5.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getDisplayPixelWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
