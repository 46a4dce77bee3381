package com.renronix.widgets;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets a number field hold only whole numbers from min to max, or nothing, so a digit can be
 * deleted before typing another. An edit that would make the text anything else is refused and the
 * text stays as it was.
 */
public class InputFilterMinMax implements InputFilter {

    private final int min;
    private final int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            int input = Integer.parseInt(result);
            if (input >= min && input <= max) {
                // null keeps the edit as typed.
                return null;
            }
        } catch (NumberFormatException ignored) {
            // Not a whole number, so the edit is refused.
        }
        // Putting back the text the edit would replace leaves the field unchanged, for deletions
        // as well as insertions.
        return dest.subSequence(dstart, dend);
    }
}
