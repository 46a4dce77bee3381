package com.renronix.widgets;

import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Shortens a long TextView to a few lines ending in a tappable label such as ".. See More";
 * tapping the label shows the whole text again.
 */
public class ExpandableTextView {

    /**
     * Call after the text is set. The cut is made once the view has been laid out, so the line
     * count is known; text of maxLine lines or fewer is left as it is. viewMore false leaves the
     * whole text showing.
     */
    public static void makeTextViewResizable(final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {
        if (!viewMore) return;

        final CharSequence fullText = tv.getText();
        tv.post(() -> {
            Layout layout = tv.getLayout();
            if (layout == null || layout.getLineCount() <= maxLine) return;

            // The label takes the place of the last characters of the last kept line.
            int end = Math.max(0, layout.getLineEnd(maxLine - 1) - expandText.length());
            SpannableStringBuilder shortText = new SpannableStringBuilder(fullText.subSequence(0, end));
            int labelStart = shortText.length();
            shortText.append(expandText);
            shortText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    tv.setText(fullText);
                }
            }, labelStart, shortText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv.setText(shortText, TextView.BufferType.SPANNABLE);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        });
    }
}
