/*
 * Pairs a highlight kind with its text and maps that kind to an icon drawable, a text color and a
 * background color. Each getter returns from a when that names every HighlightsType entry, so a
 * new entry needs a branch in all three. The colors are resolved with ContextCompat against
 * AppApplication's context, so that context must be available whenever the getters are called.
 */
package com.renronix.models

import androidx.core.content.ContextCompat
import com.renronix.AppApplication
import com.renronix.R

class Highlights (val type : HighlightsType, val text : String) {

    public fun getIconResourceId() : Int
    {
        when (type)
        {
            HighlightsType.ALERT -> return R.drawable.btn_highlights_alert
            HighlightsType.WARNING -> return R.drawable.btn_highlights_warning
            HighlightsType.UNOFFICIAL -> return R.drawable.btn_highlights_unofficial
        }
    }

    fun getTextColor() : Int
    {
        when (type)
        {
            HighlightsType.ALERT -> return ContextCompat.getColor(AppApplication.getContext(), R.color.highlights_alert_text_color)
            HighlightsType.WARNING -> return ContextCompat.getColor(AppApplication.getContext(), R.color.highlights_warning_text_color)
            // UNOFFICIAL text uses the general gray color rather than a highlight-specific one,
            // unlike its background.
            HighlightsType.UNOFFICIAL -> return ContextCompat.getColor(AppApplication.getContext(), R.color.text_gray)
        }
    }

    fun getBackgroundColor() : Int
    {
        when (type)
        {
            HighlightsType.ALERT -> return ContextCompat.getColor(AppApplication.getContext(), R.color.highlights_alert_background_color)
            HighlightsType.WARNING -> return ContextCompat.getColor(AppApplication.getContext(), R.color.highlights_warning_background_color)
            HighlightsType.UNOFFICIAL -> return ContextCompat.getColor(AppApplication.getContext(), R.color.highlights_unofficial_background_color)
        }
    }

}
