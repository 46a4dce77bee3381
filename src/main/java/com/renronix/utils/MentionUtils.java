/*
 * Configures Spyglass MentionsEditText fields and keeps the user mentions typed into them in step
 * with their spans. The class shares one tokenizer config and one span style, set once at class
 * load. updateCurrentlyMentionUser treats currentSpan and mentionsList as parallel lists matched
 * by index and rebuilds currentMentionList with offsets relative to a caller-given start.
 * insertMentionedTextToMentionsEditText restores saved mentions into an edit text.
 * renderMentionedTextToSpannableString styles stored mentions for display, and mentionsToString
 * serializes them to JSON.
 */
package com.renronix.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.renronix.models.User;
import com.renronix.models.UserMention;
import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.mentions.MentionSpanConfig;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class MentionUtils {

    private static MentionSpanConfig mentionSpanConfig;
    /**
     * Shared by every edit text set up here; each one gets its own WordTokenizer built from this
     * config.
     */
    private static final WordTokenizerConfig tokenizerConfig = new WordTokenizerConfig.Builder()
            .setMaxNumKeywords(2)
            .setThreshold(20)
            .build();

    static {
        // Built once when the class loads; normal and selected mentions share the same background
        // and differ only in text color.
        mentionSpanConfig = new MentionSpanConfig.Builder()
                .setMentionTextColor(Color.BLACK)
                .setMentionTextBackgroundColor(Color.parseColor("#DCE6F8"))
                .setSelectedMentionTextColor(Color.WHITE)
                .setSelectedMentionTextBackgroundColor(Color.parseColor("#DCE6F8"))
                .build();
    }

    public static void setUpMentionsEditText(MentionsEditText editText) {
        // Instantiate and configure the tokenizer;
        editText.setTokenizer(new WordTokenizer(tokenizerConfig));
        editText.setMentionSpanConfig(mentionSpanConfig);
        // Multi-line text with sentence capitalisation, shown in at most three lines before
        // scrolling.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setMinLines(0);
        editText.setMaxLines(3);

    }

    /**
     * currentSpan and mentionsList must stay index-aligned: span i belongs to mention i.
     * currentMentionList is always cleared and is refilled only when both lists have the same
     * non-zero size.
     */
    public static void updateCurrentlyMentionUser(MentionsEditText mentionsEditText, int startIndices, ArrayList<UserMention> mentionsList, ArrayList<UserMention> currentMentionList, List<MentionSpan> currentSpan) {
        currentMentionList.clear();
        List<MentionSpan> mentionSpans = mentionsEditText.getMentionsText().getMentionSpans();

        // First call with spans present: adopt them all as the tracked list.
        if (currentSpan.size() == 0 && mentionSpans.size() != 0) {
            currentSpan.addAll(mentionSpans);
        }

        // keep the tracked spans in sync with the spans still present inside the edittext
        if (mentionSpans.size() != 0 && currentSpan.size() != 0) {
            for (MentionSpan mentionSpan : mentionSpans) {
                if (!currentSpan.contains(mentionSpan)) {
                    currentSpan.add(mentionSpan);
                }
            }
            // Removing at i shifts later entries left, so i is decremented to recheck the same
            // position; the mention at the same index is dropped to keep both lists aligned.
            for (int i = 0; i < currentSpan.size(); i++) {
                if (!mentionSpans.contains(currentSpan.get(i))) {
                    currentSpan.remove(i);
                    mentionsList.remove(i);
                    i--;
                }
            }
        }

        // No spans left in the text means no mentions remain, so both tracking lists are emptied.
        if (mentionSpans.size() == 0) {
            currentSpan.clear();
            mentionsList.clear();
        }

        if (currentSpan.size() == mentionsList.size() && currentSpan.size() != 0) {
            for (int i = 0; i < currentSpan.size(); i++) {
                MentionSpan span = currentSpan.get(i);
                UserMention user = mentionsList.get(i);
                UserMention model = new UserMention(span.getDisplayString(), "", "");
                model.setId(user.getId());
                // Offsets are made relative to startIndices; e.g. a span at 10..15 with
                // startIndices 4 is stored as 6..11.
                model.setStartIndices(mentionsEditText.getMentionsText().getSpanStart(span) - startIndices);
                model.setEndIndices(mentionsEditText.getMentionsText().getSpanEnd(span) - startIndices);
                currentMentionList.add(model);
            }
        }
    }

    // handle the case where user paste the text from clipboard
    public static void updateEditTextAfterUserPaste(MentionsEditText mentionsEditText, int beforTextChanged, int afterTextChanged, String cs) {
        // Replaces the text between the two offsets with cs; the offsets must lie within the
        // current text.
        mentionsEditText.getText().replace(beforTextChanged, afterTextChanged, cs);
    }

    /**
     * Records the mention and appends a space so typing continues after it.
     */
    public static void addMentionedUsers(MentionsEditText editText, UserMention user, ArrayList<UserMention> mentionedUsers) {
        mentionedUsers.add(user);
        editText.append(" ");
    }

    /**
     * Serializes each mention through its getJSONObject into a JSON array string; an empty list
     * gives "[]".
     */
    public static String mentionsToString(ArrayList<UserMention> mentions) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < mentions.size(); i++) {
            array.put(mentions.get(i).getJSONObject());
        }
        return array.toString();
    }

    /**
     * Case-insensitive substring match on display names; an empty keyword matches every user. The
     * user id is stored as a string.
     */
    public static ArrayList<UserMention> filterUserByDisplayName(ArrayList<User> users, String keyword) {
        ArrayList<UserMention> result = new ArrayList<>();
        for (User u : users) {
            if (u.getDisplayName().toLowerCase().contains(keyword.toLowerCase())) {
                result.add(new UserMention(u.getDisplayName(), String.valueOf(u.getId()), u.getProfilePhotoUrl()));
            }
        }
        return result;
    }

    public static void insertMentionedTextToMentionsEditText(String editTextString, ArrayList<UserMention> mentionList, MentionsEditText mentionsEditText) {
        StringBuilder sb = new StringBuilder(editTextString);
        // Sorts mentionList in place by start offset, which the running shift below relies on.
        Collections.sort(mentionList, (mention1, mention2) -> mention1.getStartIndices() - mention2.getStartIndices());
        int range = 0;
        for (UserMention mention : mentionList) {
            // Each removal shortens the string, so later offsets are shifted back by the total
            // getLenght of mentions already removed; e.g. if the first mention spans 0..4 with
            // length 4, a mention at 10..15 is removed at 6..11.
            sb.replace(mention.getStartIndices() - range, mention.getEndIndices() - range, "");
            range += mention.getLenght();
        }
        mentionsEditText.setText(sb);
        for (UserMention item : mentionList) {
            // Pads with as many spaces as the mention's length, then places the cursor at its
            // start so insertMentionWithoutToken puts the mention there.
            for (int i = 0; i < item.getLenght(); i++) {
                mentionsEditText.append(" ");
            }
            mentionsEditText.setSelection(item.getStartIndices());
            mentionsEditText.insertMentionWithoutToken(item);
        }
        // The padding can leave the text longer than the original; anything beyond the original
        // length is cut off.
        if (mentionsEditText.getText().length() > editTextString.length()) {
            mentionsEditText.getText().replace(editTextString.length(), mentionsEditText.getText().length(), "");
        }
    }

    /**
     * Offsets must be valid within text. Each mention gets three spans over the same range: a
     * TouchableSpan tagged with the mention id and the context, bold style and black foreground.
     */
    public static SpannableStringBuilder renderMentionedTextToSpannableString(Context context, String text, ArrayList<UserMention> mentionList) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
        for (UserMention mention : mentionList) {
            int start = mention.getStartIndices();
            int end = mention.getEndIndices();
            TouchableSpan clickableSpan = new TouchableSpan() {
            };
            clickableSpan.setTag(mention.getId());
            clickableSpan.setContext(context);
            StyleSpan boldStyleSpan = new StyleSpan(Typeface.BOLD);
            ForegroundColorSpan foreground = new ForegroundColorSpan(Color.BLACK);
            spannableString.setSpan(clickableSpan, start, end, 0);
            spannableString.setSpan(boldStyleSpan, start, end, 0);
            spannableString.setSpan(foreground, start, end, 0);
        }
        return spannableString;
    }

}
