/*
 * Parses a tip from JSON and turns its formatted_text segments into one colored Spannable. The
 * no-argument constructor leaves every field at its default.
 */
package com.renronix.models;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import org.json.JSONArray;
import org.json.JSONObject;

public class HalalTip {
    public int count;
    public Spannable formattedText;
    public int id;
    public String title;
    public Boolean submitted;

    public HalalTip(JSONObject data) {
        this.id = data.optInt("id");
        this.title = data.optString("title");
        this.count = data.optInt("count");
        // optBoolean gives false when the key is missing.
        this.submitted = data.optBoolean("submitted");
        JSONArray formatText = data.optJSONArray("formatted_text");
        if (formatText != null) {
            int start = 0;
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // Each segment's text is appended and then colored from the previous end to the new
            // end, so the spans never overlap. For example, "You" (me) and " joined" (other) give
            // spans 0–3 and 3–10. Parts other than me and other get the third color.
            for (int i = 0; i < formatText.length(); i++) {
                JSONObject segment = formatText.optJSONObject(i);
                String text = segment.optString("text");
                String part = segment.optString("part");
                int color;
                sb.append(text);
                if (part.equals("me")) {
                    color = Color.rgb(13, 71, 161);
                } else if (part.equals("other")) {
                    color = Color.rgb(0, 150, 136);
                } else {
                    color = Color.rgb(34, 34, 34);
                }
                sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                start = sb.length();
            }
            this.formattedText = sb;
        }
    }

    public HalalTip() {
    }
}
