/*
 * Provides a comment text field with user mentions, built on the spyglass MentionsEditText, plus
 * an optional attached photo. Each mention query reaches onQueryReceived, which restarts a 400 ms
 * timer. When the timer finishes, fetchUsers merges local matches from mUsersFromComment with a
 * server search, and onReceiveSuggestionsResult shows them in the host RecyclerView. Picking a
 * suggestion runs didSelectMentionItemAtIndex, which inserts the span and refreshes the mention
 * lists through MentionUtils. setUp must run before any query, clear or photo result, because the
 * list view, loading bar, adapter and photo container stay null until it does.
 */
package com.renronix.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renronix.R;
import com.renronix.adapters.MentionListAdapter;
import com.renronix.listeners.MentionListener;
import com.renronix.models.User;
import com.renronix.models.UserMention;
import com.renronix.networking.UserAPI;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.MediaUtils;
import com.renronix.utils.MentionUtils;
import com.renronix.utils.Utils;
import com.renronix.widgets.mediaselector.MediaSelectorActivity;
import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.mentions.MentionSpanConfig;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecycleEditText extends MentionsEditText implements MentionListener {

    private String mPhotoPath;
    private Context mContext;

    /**
     * Holds the current suggestions. fetchUsers compares this reference against its own list to
     * tell whether a newer query has since replaced it.
     */
    private ArrayList<UserMention> suggestions = new ArrayList<>();
    private CountDownTimer countDownTimer;

    /**
     * Mentions recorded so far. insertMentionedTextToMentionsEditText and
     * updateCurrentlyMentionUser replace this with the caller's list by reference, so later
     * selections add to that caller-owned list.
     */
    private ArrayList<UserMention> mentionedUsers = new ArrayList<>();
    /**
     * Filled by MentionUtils.updateCurrentlyMentionUser from the text, shiftSoFar, mentionedUsers
     * and mentionedSpans.
     */
    private ArrayList<UserMention> currentlyMentionUsers = new ArrayList<>();
    private List<MentionSpan> mentionedSpans = new ArrayList<>();
    /**
     * Count of leading spaces in the text, recomputed from zero after every text change.
     */
    private int shiftSoFar;

    private ProgressBar mMentionUserLoadingBar;
    private RecyclerView mMentionListView;
    private MentionListAdapter mAdapter;
    private FrameLayout mContainerLayout;
    /**
     * Always this instance, assigned in commonInit.
     */
    private RecycleEditText recycleEditText;
    private ArrayList<User> mUsersFromComment = new ArrayList<>();

    /**
     * Replaces the local user pool that fetchUsers filters before it asks the server; the list is
     * kept as passed.
     */
    public void updateUsersFromComment(ArrayList<User> mUsersFromComment) {
        this.mUsersFromComment = mUsersFromComment;
    }


    /**
     * Adopts the given list as mentionedUsers, then lets MentionUtils write the comment text with
     * its mentions into this field.
     */
    public void insertMentionedTextToMentionsEditText(String commentText, ArrayList<UserMention> currentlyMentionUsers) {
        this.mentionedUsers = currentlyMentionUsers;
        MentionUtils.insertMentionedTextToMentionsEditText(commentText, mentionedUsers, recycleEditText);
    }

    /**
     * Stores both values, then rebuilds currentlyMentionUsers and mentionedSpans from the current
     * text.
     */
    public void updateCurrentlyMentionUser(ArrayList<UserMention> currentlyMentionUsers, int shiftSoFar){
        this.mentionedUsers = currentlyMentionUsers;
        this.shiftSoFar=shiftSoFar;
        MentionUtils.updateCurrentlyMentionUser(recycleEditText,shiftSoFar,mentionedUsers, this.currentlyMentionUsers,mentionedSpans );
    }


    public RecycleEditText(Context context) {
        super(context);
        commonInit();
    }

    public RecycleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public RecycleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public void setPhotoPath(String photoPath) {
        this.mPhotoPath = photoPath;
    }

    public String getPhotoPath() {
        return mPhotoPath;
    }

    /**
     * Recomputes from the current text and spans before returning, so the result reflects any
     * edits made since the last selection.
     */
    public ArrayList<UserMention> getCurrentlyMentionUsers() {
        updateCurrentlyMentionUser(mentionedUsers, shiftSoFar);

        return currentlyMentionUsers;
    }

    /**
     * Needs setUp first, since it touches mContainerLayout and the mention list view. It also
     * forgets the photo path and hides suggestions.
     */
    public void clearAllData() {
        recycleEditText.getText().clear();
        recycleEditText.setText("");
        mContainerLayout.removeAllViews();
        currentlyMentionUsers.clear();
        mentionedSpans.clear();
        mentionedUsers.clear();
        displaySuggestions(false);
        mPhotoPath = null;
    }

    /**
     * Shared by every instance: mentions are drawn in black text on a light blue background, with
     * white text when selected.
     */
    private static MentionSpanConfig mentionSpanConfig = new MentionSpanConfig.Builder()
            .setMentionTextColor(Color.BLACK)
            .setMentionTextBackgroundColor(Color.parseColor("#DCE6F8"))
            .setSelectedMentionTextColor(Color.WHITE)
            .setSelectedMentionTextBackgroundColor(Color.parseColor("#DCE6F8"))
            .build();

    /**
     * Tokenizer settings shared by every instance and passed to each WordTokenizer in commonInit.
     */
    private static final WordTokenizerConfig tokenizerConfig = new WordTokenizerConfig.Builder()
            .setThreshold(20)
            .setMaxNumKeywords(2)
            .build();


    /**
     * Run by all three constructors, so every instance gets the tokenizer, span style, input type
     * and leading-space counter.
     */
    private void commonInit() {
        recycleEditText = this;
        recycleEditText.setTokenizer(new WordTokenizer(tokenizerConfig));
        recycleEditText.setMentionSpanConfig(mentionSpanConfig);
        recycleEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        recycleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Counts the leading spaces of the text, used as the offset for the saved mention spans
            @Override
            public void afterTextChanged(Editable s) {
                // Example: for the text "  hi" the loop counts two spaces and stops at 'h', so
                // shiftSoFar becomes 2. Only ' ' counts; a tab or newline ends the count.
                shiftSoFar = 0;
                char[] chars = recycleEditText.getText().toString().toCharArray();
                for (char c : chars) {
                    if (c == ' ') {
                        shiftSoFar += 1;
                    } else {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Uses the activity's base context for the adapter and the inflater. The list starts with an
     * empty adapter that reports selections back to this view.
     */
    public void setUp(RecyclerView mentionListView, Activity activity, ProgressBar mentionUserLoadingBar, ImageView mediaButton, FrameLayout containFrameLayout) {
        mContext = activity.getBaseContext();
        mMentionListView = mentionListView;
        mMentionUserLoadingBar = mentionUserLoadingBar;
        mContainerLayout = containFrameLayout;

        // One column, so suggestions appear as a single vertical list.
        mMentionListView.setLayoutManager(new GridLayoutManager(mContext, 1));
        mAdapter = new MentionListAdapter(mContext, new ArrayList<>(), this);
        mMentionListView.setAdapter(mAdapter);

        mediaButton.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, MediaSelectorActivity.class);
            // Request code 800 must match the check in onImageSelectActivityResult for the chosen
            // photo to be picked up.
            activity.startActivityForResult(intent, 800);
        });
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Paste is handled here and routed through getMentionsText; every other menu action goes
        // to the default handling.
        if (id == android.R.id.paste) {
            paste();
            return true;
        }
        return super.onTextContextMenuItem(id);
    }

    // Appends the clipboard text to the end of the mentions text
    private void paste() {
        ClipboardManager clipboard = (ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        Editable mentionsText = getMentionsText();
        mentionsText.replace(mentionsText.length(), mentionsText.length(), clipboard.getText().toString());
    }

    public void onImageSelectActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 800 is used. The intent must carry a
        // "data_media_uri" string extra, which is turned into a file path.
        if (requestCode == 800 && resultCode == Activity.RESULT_OK) {
            Uri mediaUri = Uri.parse(data.getStringExtra("data_media_uri"));
            String photoPath = MediaUtils.getRealPathFromURI(mContext, mediaUri);
            addCameraLayout(photoPath);
        }
    }

    private void addCameraLayout(String photoPath) {
        // Removes any earlier preview first, so at most one photo is attached at a time.
        mContainerLayout.removeAllViews();

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.layout_add_photo, null);
        mContainerLayout.addView(frameLayout);
        ImageView imageView = frameLayout.findViewById(R.id.image_review);
        // Decodes the file, resized through ImageUtils with 960 as the size argument, then fixes
        // its rotation before display.
        Bitmap resizeBitmap = ImageUtils.decodeFileAndResizeBitmap(photoPath, 960);
        imageView.setImageBitmap(ImageUtils.correctPhotoRotation(photoPath, resizeBitmap));
        mPhotoPath = photoPath;
        ImageButton buttonDelete = frameLayout.findViewById(R.id.button_delete);
        buttonDelete.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle("Remove photo");
            // Confirming clears the stored path, so getPhotoPath returns null, and removes the
            // preview.
            builder.setPositiveButton("Remove", (dialog, which) -> {
                mPhotoPath = null;
                mContainerLayout.removeView(frameLayout);
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        });
    }

    /**
     * Clears the current suggestions and, after a short delay, fetches the users matching the query.
     **/
    public List<String> onQueryReceived(QueryToken queryToken, String mentionText) {
        // Returns a single bucket named after mentionText, as the spyglass query callback expects.
        List<String> buckets = Collections.singletonList(mentionText);
        // Cancelling the pending timer debounces typing. For example, if "@jo" is followed by
        // "@joh" within 400 ms, only "@joh" is searched.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Old results are replaced by a new empty list at once so they are not shown for the new
        // query while the timer runs.
        suggestions = new ArrayList<>();
        onReceiveSuggestionsResult(new SuggestionsResult(queryToken, suggestions));

        // Fires once after 400 ms; the 100 ms ticks do nothing.
        countDownTimer = new CountDownTimer(400, 100) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // A token with no keywords produces an empty result, which hides the list instead
                // of searching.
                if (!queryToken.getKeywords().isEmpty()) {
                    fetchUsers(queryToken);
                } else {
                    suggestions.clear();
                    SuggestionsResult result = new SuggestionsResult(queryToken, suggestions);
                    onReceiveSuggestionsResult(result);
                }
            }
        }.start();
        return buckets;
    }

    private void onReceiveSuggestionsResult(SuggestionsResult result) {
        List suggestions = result.getSuggestions();

        // Builds a fresh adapter for each result. Passing true to swapAdapter discards the old
        // list's views rather than reusing them.
        mAdapter = new MentionListAdapter(mContext, result.getSuggestions(), RecycleEditText.this);
        mMentionListView.swapAdapter(mAdapter, true);

        // With no suggestions the list is hidden.
        boolean display = suggestions != null && suggestions.size() > 0;

        // Limit the list height to at most three rows instead of filling match_parent
        if (suggestions.size() > 3) {
            ViewGroup.LayoutParams layoutParams = mMentionListView.getLayoutParams();
            layoutParams.height = mMentionUserLoadingBar.getHeight() * 3;
            mMentionListView.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = mMentionListView.getLayoutParams();
            layoutParams.height = mMentionUserLoadingBar.getHeight() * suggestions.size();
            mMentionListView.setLayoutParams(layoutParams);
        }

        displaySuggestions(display);
    }

    private void displaySuggestions(boolean display) {
        if (display) {
            mMentionListView.setVisibility(VISIBLE);
        } else {
            mMentionListView.setVisibility(GONE);
        }
    }

    /**
     * Local matches become the new suggestions list at once. Server results are then added to that
     * same list, skipping any id already present, and the merged list is displayed.
     */
    private void fetchUsers(QueryToken queryToken) {
        String keywords = queryToken.getKeywords();
        final ArrayList<UserMention> filteredUsers = MentionUtils.filterUserByDisplayName(mUsersFromComment, keywords);
        suggestions = filteredUsers;
        mMentionUserLoadingBar.setVisibility(View.VISIBLE);
        new UserAPI.SearchList(keywords, response -> {
            // A newer query has replaced the list since this search started.
            if (suggestions != filteredUsers) {
                mMentionUserLoadingBar.setVisibility(View.GONE);
                return;
            }
            JSONArray users = response.optJSONArray("users");
            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    JSONObject userResponse = users.optJSONObject(i);
                    User user = new User(userResponse);
                    boolean existed = false;
                    if (suggestions.size() != 0) {
                        for (UserMention mentionedUser : suggestions) {
                            // Ids are compared as strings, since the server user's numeric id is
                            // converted with String.valueOf.
                            if (String.valueOf(user.getId()).equals(mentionedUser.getId())) {
                                existed = true;
                            }
                        }
                    }
                    // Example: if the local pool already matched user 7 and the server also
                    // returns 7, that user is listed once, in its local position.
                    if (!existed) {
                        suggestions.add(new UserMention(user.getDisplayName(), String.valueOf(user.getId()), user.getProfilePhotoUrl()));
                    }
                }
            }
            SuggestionsResult result = new SuggestionsResult(queryToken, suggestions);
            onReceiveSuggestionsResult(result);
            mMentionUserLoadingBar.setVisibility(View.GONE);
        }, error -> mMentionUserLoadingBar.setVisibility(View.GONE)).start();
    }

    /**
     * Inserts the selected mention unless the text would exceed the 1000 character limit.
     **/
    @Override
    public void didSelectMentionItemAtIndex(UserMention item) {

        // Example: with 990 characters typed and a 15-character name, 1005 exceeds 1000, so a
        // toast is shown and nothing is inserted.
        if (recycleEditText.getText().length() + item.getName().length() > 1000) {
            Utils.INSTANCE.showToastWithStatus("Exceed the max length allowed: 1000 characters");
            return;
        }
        recycleEditText.insertMention(item);
        // The mention is inserted first so that its span exists when MentionUtils records the user
        // and rebuilds the current mentions and spans.
        MentionUtils.addMentionedUsers(recycleEditText, item, mentionedUsers);
        MentionUtils.updateCurrentlyMentionUser(recycleEditText, shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans);
        // Swapping in an empty adapter and hiding the list closes the suggestions once a choice is
        // made.
        mMentionListView.swapAdapter(new MentionListAdapter(mContext, new ArrayList<>(), this), true);
        displaySuggestions(false);
        suggestions.clear();
        recycleEditText.requestFocus();
    }
}
