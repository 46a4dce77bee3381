/*
 * Static, mostly null-tolerant string helpers: validity and character checks, array joining,
 * count-based labels, like-count messages, and removal of link underlines from spannable text.
 * Overloads funnel into one full version, as the pluralFromCount variants do into the
 * four-argument form and join into its index-range form, and emptyIfNull delegates to
 * defaultIfNull. removeUnderlines relies on the nested URLSpanNoUnderline span. No method keeps
 * state between calls.
 */
package com.renronix.utils;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Returned by join and pluralFromCount for empty results, and used as join's separator when
     * none is given.
     */
    public static final String EMPTY = "";

    /**
     * A null delimiter array makes any whitespace count as a delimiter; otherwise only exact
     * matches with the listed characters count.
     */
    private static boolean isDelimiter(char ch, char[] delimiters) {
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (char delimiter : delimiters) {
            if (ch == delimiter) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or empty input is returned as is. The flag is cleared after the first iteration, so
     * only chars[0] is title-cased and the rest stays unchanged: "hello world" becomes "Hello
     * world".
     */
    public static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }

        char[] chars = s.toCharArray();
        boolean capitalize = true;
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (capitalize) {
                chars[i] = Character.toTitleCase(ch);
                capitalize = false;
            }
        }
        return new String(chars);
    }

    /**
     * Uses title case rather than upper case. The early return triggers only for characters in the
     * title-case category; an uppercase 'H' is not in it, so it goes through toTitleCase, which
     * leaves it as is. "hello" gives "Hello".
     */
    public static String capitalizeFirstCharacter(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        char firstChar = str.charAt(0);
        if (Character.isTitleCase(firstChar)) {
            // already capitalized
            return str;
        }

        return Character.toTitleCase(firstChar) + str.substring(1);
    }

    /**
     * Null-safe equality: two nulls are equal, and a null is never equal to a non-null string.
     */
    public static boolean equals(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }
        return str1.equals(str2);
    }

    /**
     * Rejects null, blank text, and the literal text null after trimming, so " null " is invalid.
     * The comparison is case-sensitive, so "NULL" passes.
     */
    public static boolean isValid(String s) {
        if (s == null) {
            return false;
        }
        if (s.trim().length() == 0) {
            return false;
        }
        return (!s.trim().equals("null"));
    }

    public static boolean isNotValid(String s) {
        return !isValid(s);
    }

    public static String emptyIfNull(String str) {
        return defaultIfNull(str, "");
    }

    public static CharSequence emptyIfNull(CharSequence str) {
        return defaultIfNull(str, "");
    }

    /**
     * Returns the trimmed text after the first occurrence of the delimiter, or null if there is none.
     */
    public static String stringAfterDelimiter(String fullString, String delimiter) {
        // Empty input or an empty delimiter returns null, just like a missing delimiter. "key:
        // value" with ":" gives "value".
        if (!hasLength(fullString) || !hasLength(delimiter)) {
            return null;
        }
        int delimiterIndex = fullString.indexOf(delimiter);
        if (delimiterIndex < 0) {
            return null;
        }
        String afterDelimiter = fullString.substring(delimiterIndex + delimiter.length());
        return afterDelimiter.trim();
    }

    /**
     * Joins the whole array; the range overload handles null elements and a null separator.
     */
    public static String join(Object[] array, String separator) {
        if (array == null) {
            return null;
        }
        return StringUtils.join(array, separator, 0, array.length);
    }

    /**
     * Indices are not clamped, so callers must keep 0 <= startIndex and endIndex <= array.length.
     * An empty or reversed range returns EMPTY.
     */
    public static String join(Object[] array, String separator, int startIndex, int endIndex) {
        if (array == null) {
            return null;
        }
        if (separator == null) {
            separator = EMPTY;
        }

        int bufSize = (endIndex - startIndex);
        if (bufSize <= 0) {
            return EMPTY;
        }

        // Capacity assumes about 16 characters per element; the builder grows as needed.
        StringBuilder buf = new StringBuilder(bufSize * 16);

        for (int i = startIndex; i < endIndex; i++) {
            // A separator goes before each element after the first, so a null element still keeps
            // its separators: {"a", null, "b"} with "," gives "a,,b".
            if (i > startIndex) {
                buf.append(separator);
            }
            if (array[i] != null) {
                buf.append(array[i]);
            }
        }
        return buf.toString();
    }

    public static boolean hasLength(String s) {
        return (s != null && s.length() > 0);
    }

    /**
     * Accepts any Unicode letter or digit, not only ASCII. The empty string passes because the
     * loop never runs.
     */
    public static boolean isAlphanumeric(String text) {
        if (text == null) {
            return false;
        }

        int sz = text.length();
        for (int i = 0; i < sz; i++) {
            if (!Character.isLetterOrDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike isAlphanumeric, this needs at least one ASCII digit and one ASCII letter somewhere:
     * "a1!" passes, while "abc" and "123" do not.
     */
    public static boolean containsAlphanumeric(String text) {
        if (text == null) {
            return false;
        }

        boolean hasNumber = text.matches(".*[0-9].*");
        boolean hasAlphabet = text.matches(".*[A-Za-z].*");

        return (hasNumber && hasAlphabet);
    }

    /**
     * Passes replaceZeroWithNo as true, so zero is shown as "0 " plus the label.
     */
    public static String pluralFromCount(String label, int count) {
        return pluralFromCount(label, count, null, true);
    }

    public static String pluralFromCount(String label, int count, boolean replaceZeroWithNo) {
        return pluralFromCount(label, count, null, replaceZeroWithNo);
    }

    public static String pluralFromCount(String label, int count, String replaceZeroWith) {
        return pluralFromCount(label, count, replaceZeroWith, false);
    }

    /**
     * replaceZeroWith wins over replaceZeroWithNo, and with neither a zero count gives EMPTY. Zero
     * and one keep the label singular; other counts go through FormatUtils.formatInt and add an s.
     * ("review", 3) gives formatInt(3) + " reviews", and ("review", 0, "No") gives "No review".
     */
    public static String pluralFromCount(String label, int count, String replaceZeroWith, boolean replaceZeroWithNo) {
        String result = EMPTY;

        if (label == null) {
            return EMPTY;
        }

        if (count == 0) {
            if (replaceZeroWith != null) {
                result = replaceZeroWith + " " + label;
            } else if (replaceZeroWithNo) {
                result = "0 " + label;
            }
        } else if (count == 1) {
            result = "1 " + label;
        } else {
            result = FormatUtils.formatInt(count) + " " + label + "s";
        }

        return result;
    }

    /**
     * When the user liked the review, likeCount includes them, so the others are likeCount - 1: a
     * count of 5 gives "You and 4 others liked this review." Otherwise a zero count invites the
     * first like.
     */
    public static String formattedLikedReview(boolean userLikedReview, int likeCount) {
        String result;

        if (userLikedReview) {
            if (likeCount == 1) {
                result = "You liked this review";
            } else if (likeCount == 2) {
                result = "You and 1 other liked this review.";
            } else {
                result = String.format("You and %s others liked this review.", FormatUtils.formatInt(likeCount - 1));
            }
        } else {
            if (likeCount == 0) {
                result = "Be the first to like this review";
            } else if (likeCount == 1) {
                result = "1 person liked this review.";
            } else {
                result = String.format("%s people liked this review.", FormatUtils.formatInt(likeCount));
            }
        }

        return result;
    }

    /**
     * Start and end are read before removeSpan, because a detached span no longer reports its
     * range. The replacement keeps the same URL and range, so the link still works when tapped.
     */
    public static void removeUnderlines(Spannable p_Text) {
        URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = p_Text.getSpanStart(span);
            int end = p_Text.getSpanEnd(span);
            p_Text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            p_Text.setSpan(span, start, end, 0);
        }
    }

    public static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String p_Url) {
            super(p_Url);
        }

        /**
         * Lets URLSpan apply its usual link styling first, then turns the underline off, so links
         * keep their colour.
         */
        @Override
        public void updateDrawState(TextPaint p_DrawState) {
            super.updateDrawState(p_DrawState);
            p_DrawState.setUnderlineText(false);
        }
    }

    /**
     * The pattern is compiled on each call; the method returns true as soon as find locates one
     * character of the class anywhere in source.
     */
    public static boolean isContainsEmoji(String source) {
        boolean isEmoji = false;
        Pattern emoji = Pattern.compile("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])");
        Matcher matcher = emoji.matcher(source);
        if (matcher.find()) {
            isEmoji = true;
        }
        return isEmoji;
    }

    /**
     * Each character, lowercased, must occur in the allowed set of lowercase ASCII letters,
     * digits, @, apostrophe and space. LITERAL stops a character such as '.' being read as regex
     * syntax. "ab c" passes, "ab_c" fails at the underscore, and the empty string passes.
     */
    public static boolean isValidStringForDisplayName(String str) {

        int i = 0;
        for (i = 0; i < str.length(); i++) {

            Pattern pattern = Pattern.compile(Character.toString(str.toLowerCase().charAt(i)), Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
            Matcher matcher = pattern.matcher("abcdefghijklmnopqrstuvwxyz0123456789@\' ");
            boolean matchFound = matcher.find();
            if (!matchFound) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shared by both emptyIfNull overloads; a non-null value, even an empty one, is returned
     * unchanged.
     */
    public static CharSequence defaultIfNull(CharSequence str, CharSequence defaultStr) {
        return (str == null ? defaultStr : str);
    }

    public static String defaultIfNull(String str, String defaultStr) {
        return (str == null ? defaultStr : str);
    }

    /**
     * Gives the same result as emptyIfNull(String).
     */
    public static String notNullStr(String someString) {
        return (someString == null ? "" : someString);
    }

}
