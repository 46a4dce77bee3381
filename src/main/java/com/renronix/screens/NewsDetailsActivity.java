/*
 * Shows one news item as a list header (title, date, tag, text, first photo, like state, a row of
 * liker avatars, share) above a paged list of its comments, with a mention-aware box for posting
 * and editing comments. The News arrives as a sticky EventBus event posted by openActivity, and
 * onRetainCustomNonConfigurationInstance keeps it across configuration changes. Comment pages from
 * NewsAPI go into mComments, which CommentAdapter renders; the adapter calls back through
 * CommentListener for likes, deletes and edits. Typing a mention query reaches onQueryReceived,
 * which waits 400 ms and then merges loaded comment authors with a server user search into the
 * suggestion list. The mention lists are shared by posting, editing and selecting, and are cleared
 * after each successful post or edit.
 */
package com.renronix.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.adapters.CommentAdapter;
import com.renronix.adapters.MentionListAdapter;
import com.renronix.listeners.CommentListener;
import com.renronix.listeners.MentionListener;
import com.renronix.models.Comment;
import com.renronix.models.News;
import com.renronix.models.Photo;
import com.renronix.models.User;
import com.renronix.models.UserMention;
import com.renronix.networking.NewsAPI;
import com.renronix.networking.UserAPI;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.MentionUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.renronix.widgets.CommentPopupOptions;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;
import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Besides the comment callbacks, the class implements the spyglass receiver, result and visibility
 * interfaces, so the MentionsEditText sends its queries here and asks this activity to show or
 * hide the suggestion list.
 */
public class NewsDetailsActivity extends AppCompatActivity implements CommentListener, MentionListener,
        QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    /**
     * The News is posted as a sticky event before the activity starts, so it is already waiting
     * when onCreate removes it; nothing is put in the Intent.
     */
    public static void openActivity(Context context, News news) {
        EventBus.getDefault().postSticky(news);
        Intent intent = new Intent(context, NewsDetailsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Taken when the activity object is constructed; only the up-navigation handler uses it to pop
     * fragments.
     */
    private FragmentManager fm = getSupportFragmentManager();
    /**
     * The single spyglass bucket name, returned from onQueryReceived and passed with every
     * SuggestionsResult.
     */
    private static final String BUCKET = "users";
    private ListView mListView;
    private MentionsEditText mCommentEditText;
    private ImageView mPostButton;
    public News mNews;
    public String mAppUserId;
    private MentionListAdapter adapter;
    public CommentAdapter mAdapter;
    /**
     * Fetched comments are inserted at index 0 one at a time, so each page lands above those
     * already shown with its own order reversed, while newly posted comments are appended at the
     * end.
     */
    private ArrayList<Comment> mComments = new ArrayList<>();
    /**
     * Distinct authors of loaded comments, excluding the app user, used as the first mention
     * suggestions before the server search answers.
     */
    private ArrayList<User> mUsersFromComment = new ArrayList<>();
    private TextView mLoadMoreTextView;
    /**
     * Paging state: mCurrentCommentPage is the next page to request and only advances when a page
     * returned at least one comment.
     */
    private boolean mHasNextPage = false;
    private int mCurrentCommentPage = 1;
    private int mTotalComments = 0;
    private RelativeLayout editingCommentLayout;
    private RecyclerView mMentionListView;
    private ProgressBar mMentionUserLoadingBar;
    /**
     * Cursor positions taken before and after each text change; their difference is how a paste is
     * detected.
     */
    private int cursorCurrentPosition;
    private int cursorPositionBefore;
    private ArrayList<UserMention> suggestions = new ArrayList<>();
    private Comment editingComment;
    private int editingIndex;
    private ArrayList<UserMention> mentionedUsers = new ArrayList<>(); //a list of users that mentioned
    private ArrayList<UserMention> currentlyMentionUsers = new ArrayList<>(); //a list of currently mentioned users to send to server
    /**
     * Number of leading spaces in the comment box, recounted on every text change and passed to
     * MentionUtils when the current mentions are rebuilt.
     */
    private int shiftSoFar;
    private TextView mSaveButton, mCancelButton;
    /**
     * Spans of the mentions currently in the box, filled by MentionUtils and cleared after a
     * successful post or edit.
     */
    private List<MentionSpan> mentionedSpans = new ArrayList<>();
    /**
     * Debounce timer for mention searches; each new query cancels the previous one so only one is
     * pending.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);

        mListView = (ListView) findViewById(R.id.list_view);
        mPostButton = (ImageView) findViewById(R.id.button_post_comment);
        editingCommentLayout = (RelativeLayout) findViewById(R.id.editing_comment_header);
        mCommentEditText = (MentionsEditText) findViewById(R.id.edit_comment);
        mMentionListView = (RecyclerView) findViewById(R.id.mention_list);
        mMentionUserLoadingBar = (ProgressBar) findViewById(R.id.progress_bar);
        mSaveButton = findViewById(R.id.editing_save_button);
        mCancelButton = findViewById(R.id.editing_cancel_button);


        // Removing the sticky event means each posted News is consumed by one onCreate; a
        // configuration change keeps the News it had. If nothing was posted, mNews is null and the
        // screen finishes below.
        Object retainedNews = getLastCustomNonConfigurationInstance();
        mNews = retainedNews instanceof News ? (News) retainedNews
                : EventBus.getDefault().removeStickyEvent(News.class);
        mAppUserId = UserSettings.getUserId();
        if (mNews != null) {

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("News");
            }

            // Inflated with no parent and added as a ListView header, so the news body scrolls
            // together with the comments; the header must be added before setAdapter.
            View headerView = getLayoutInflater().inflate(R.layout.header_news_details, null);
            HeaderViewHolder header = new HeaderViewHolder(headerView, NewsDetailsActivity.this, mNews);
            // The load-more control lives in the header, above the comments, which matches older
            // pages being inserted at the top of mComments.
            mLoadMoreTextView = header.loadMoreTextView;
            mLoadMoreTextView.setOnClickListener(view -> pushLoadMore());
            mListView.addHeaderView(headerView);

            // Anonymous users can read comments but get no text box or post button.
            if (UserSettings.isAnonymousUser()) {
                mCommentEditText.setVisibility(View.GONE);
                mPostButton.setVisibility(View.GONE);
            }

            mAdapter = new CommentAdapter(NewsDetailsActivity.this, mComments, NewsDetailsActivity.this, mNews);
            mAdapter.setCommentType(1);
            mListView.setAdapter(mAdapter);
            // Requests page 1 directly; mCurrentCommentPage is also 1, so after a non-empty answer
            // it becomes 2 and the next load-more asks for page 2.
            fetchComments(1);

            // A one-column grid behaves as a plain vertical list of suggestions.
            mMentionListView.setLayoutManager(new GridLayoutManager(this, 1));
            adapter = new MentionListAdapter(NewsDetailsActivity.this, new ArrayList<>(),  this);
            mMentionListView.setAdapter(adapter);
            editingCommentLayout.setVisibility(View.GONE);
            MentionUtils.setUpMentionsEditText(mCommentEditText);

            mCommentEditText.setQueryTokenReceiver(this);
            mCommentEditText.setSuggestionsVisibilityManager(this);
            mCommentEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Recorded before the edit so onTextChanged can measure how far the cursor
                    // jumped.
                    cursorPositionBefore = mCommentEditText.getSelectionStart();
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { //On text changed
                    //disable send button when empty
                    mPostButton.setEnabled(charSequence.toString().trim().length() > 0);
                    cursorCurrentPosition = mCommentEditText.getSelectionStart(); //After insertion, new cursor position

                    //Count the leading spaces of the text
                    shiftSoFar = 0;
                    // For example, "  @Ann hi" gives shiftSoFar 2; counting stops at the first
                    // non-space character.
                    for (char c : mCommentEditText.getText().toString().toCharArray()) {
                        if (c == ' ') {
                            shiftSoFar++;
                        } else {
                            break;
                        }
                    }

                    // Typing one character moves the cursor by exactly one and deleting moves it
                    // backwards, so only a larger jump counts as a paste; for example, a cursor at
                    // 5 before and 12 after hands the 7 characters from 5 to 12 to MentionUtils.
                    if (cursorCurrentPosition - cursorPositionBefore > 1) { //NOTE: Paste count of character: End cursor position -
                        // Start Cursor position
                        String pastedText = mCommentEditText.getText().subSequence(cursorPositionBefore, cursorCurrentPosition).toString(); //Copied text
                        MentionUtils.updateEditTextAfterUserPaste(mCommentEditText, cursorPositionBefore, cursorCurrentPosition, pastedText);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Reached only with a non-null News, so the read is logged once per successful open.
            AnalyticsUtils.logNewsRead(mNews);
            pushOnClick();

        } else {
            Timber.d("Error opening news details");
            // Every other method dereferences mNews, so without it the screen closes immediately.
            finish();
        }
    }

    /**
     * Wires the edit-bar buttons and the post button; called only after mNews is known, when all
     * views are set up.
     */
    private void pushOnClick() {
        mCancelButton.setOnClickListener(this::pushCancelButton);
        mSaveButton.setOnClickListener(this::pushSaveButton);
        mPostButton.setOnClickListener(view -> pushPostButton());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The sticky event was already removed, so a recreated activity can only get its News from
        // this retained object.
        return mNews;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation pops a fragment back stack entry if there is one and finishes the activity
        // only when the stack is empty.
        if (id == android.R.id.home) {
            if (fm.getBackStackEntryCount() == 0) {
                finish();
            } else {
                fm.popBackStack();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void pushCancelButton(View view) {
        hideEditingHeader();
    }

    //Settings views
    public void hideEditingHeader() { //Editing header = Saving/Cancel Bar
        editingCommentLayout.setVisibility(View.GONE); //Hide edit bar
        mPostButton.setVisibility(View.VISIBLE); //display POST button
        mCommentEditText.setText(""); //Clear the existed text
        mCommentEditText.clearFocus();
        Utils.INSTANCE.hideKeyboard(this);
    }

    public void pushSaveButton(View view) {
        // A comment that is empty after trimming is rejected with a toast and the edit bar stays
        // open.
        String updatedCommentText = mCommentEditText.getText().toString().trim();
        if (updatedCommentText.length() == 0) {
            Utils.INSTANCE.showToastWithStatus("Comment should not be empty");
        } else {
            Timber.d("Start edit");
            // Rebuilds currentlyMentionUsers from the spans now in the box, so mentions removed
            // while editing are not sent.
            MentionUtils.updateCurrentlyMentionUser(
                    mCommentEditText,
                    shiftSoFar,
                    mentionedUsers,
                    currentlyMentionUsers,
                    mentionedSpans
            );

            // Serialized as a JSON array of each UserMention's own JSON object; posting uses
            // MentionUtils.mentionsToString instead.
            JSONArray mentionedUserList_json = new JSONArray();
            for (int i = 0; i < currentlyMentionUsers.size(); i++) {
                JSONObject jsonMentionedUser = currentlyMentionUsers.get(i).getJSONObject();
                mentionedUserList_json.put(jsonMentionedUser);
            }

            String mentions = mentionedUserList_json.toString();
            CommentPopupOptions commentPopupOptions = new CommentPopupOptions(view.getContext(), view);
            // Disabled to block a second save until the edit finishes; successEditCommentAtIndex
            // and failedEditCommentAtIndex each re-enable it.
            mSaveButton.setEnabled(false);
            commentPopupOptions.startEdit(updatedCommentText, mentions, editingComment, editingIndex, mNews, NewsDetailsActivity.this);
        }
    }

    /**
     * The trimmed text must be non-empty; the button stays disabled until the add-comment request
     * answers.
     */
    public void pushPostButton() { //Save comment
        Utils.INSTANCE.hideKeyboard(this);
        String commentText = mCommentEditText.getText().toString().trim();
        if (commentText.length() > 0) {
            submitComment(commentText);
            mPostButton.setEnabled(false);

            // Logged as soon as the request is sent, before the server has answered.
            AnalyticsUtils.logNewsCommentRead(mNews);
        }
    }

    private void submitComment(String commentText) {

        // Updates currentlyMentionUsers from the live spans right before they are serialized.
        MentionUtils.updateCurrentlyMentionUser(
                mCommentEditText,
                shiftSoFar,
                mentionedUsers,
                currentlyMentionUsers,
                mentionedSpans);
        String mentions = MentionUtils.mentionsToString(currentlyMentionUsers);

        // Form fields for the add-comment request; the text is the trimmed value and mentions is
        // the serialized mention list.
        HashMap<String, String> postValues = new HashMap<>();
        postValues.put("user_id", mAppUserId);
        postValues.put("news_id", String.valueOf(mNews.id));
        postValues.put("comment_text", commentText);
        postValues.put("mentions", mentions);

        new NewsAPI.AddComment(postValues, mNews, response -> {
            Timber.d("Success submit comment: " + response.toString());
            // If the answer has no "comment" object, nothing is added and the text stays in the
            // box, but the button is still re-enabled.
            JSONObject newJsonComment = response.optJSONObject("comment");
            if (newJsonComment != null) {
                Comment newComment = new Comment(newJsonComment);
                mComments.add(newComment);
                // All three mention lists are emptied together so the next comment starts without
                // stale mentions.
                mCommentEditText.getText().clear();
                mCommentEditText.setText("");
                currentlyMentionUsers.clear();
                mentionedSpans.clear();
                mentionedUsers.clear();
                mCommentEditText.clearFocus();
                mAdapter.notifyDataSetChanged();
                // The header takes list position 0, so with 4 comments they sit at 1 to 4 and an
                // adapter count of 4 scrolls to the new last comment.
                mListView.smoothScrollToPosition(mAdapter.getCount());
            }
            mPostButton.setEnabled(true);
        }, error -> {
            showErrorToast("Error posting comment.");
            // commentText is never empty here because submitComment is only called with non-empty
            // text, so this re-enables the button for a retry.
            mPostButton.setEnabled(commentText.length() > 0);
        }).start();
    }

    private void pushLoadMore() {
        // Disabled until the request completes, which prevents duplicate requests for the same
        // page.
        mLoadMoreTextView.setEnabled(false);
        fetchComments(mCurrentCommentPage);
    }

    private void fetchComments(int page) {
        new NewsAPI.GetComments(String.valueOf(mNews.id), mAppUserId, false, page, response -> {
            Timber.d("Comment response " + response.toString());
            // Re-enabled on success and on error so the user can request the page again.
            mLoadMoreTextView.setEnabled(true);
            try {
                // A missing has_next_page or total_items throws JSONException, which skips the
                // page and shows the error toast.
                mHasNextPage = response.getBoolean("has_next_page");
                mTotalComments = response.getInt("total_items");

                JSONArray commentArray = null;
                if (!response.isNull("comments")) {
                    commentArray = response.getJSONArray("comments");
                }

                if (commentArray != null && commentArray.length() > 0) {
                    for (int i = 0; i < commentArray.length(); i++) {

                        JSONObject jsonComment = commentArray.getJSONObject(i);
                        Comment comment = new Comment(jsonComment);
                        // Comments are matched by id, so a page overlapping loaded or just-posted
                        // comments does not add them twice.
                        if (!checkCommentExists(comment)) {
                            mComments.add(0, comment);
                            boolean userAlreadyAdded = false;

                            if (mUsersFromComment.size() != 0) {
                                for (User user : mUsersFromComment) {
                                    if (comment.user.getId() == user.getId()) {
                                        userAlreadyAdded = true;
                                    }
                                }
                            }

                            //if the user is not in the list and not the current logged in user, add the user to list
                            if (!userAlreadyAdded && !UserSettings.getUserId().equals(String.valueOf(comment.user.getId()))) {
                                mUsersFromComment.add(comment.user);
                            }
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                    // An empty page leaves the page number unchanged, so the next load-more asks
                    // for the same page again.
                    mCurrentCommentPage++;
                }
                // Load-more is shown only while the server reports another page.
                mLoadMoreTextView.setVisibility(mHasNextPage ? View.VISIBLE : View.GONE);
            } catch (JSONException error) {
                showErrorToast("Error loading comments.");
            }
        }, error -> {
            mLoadMoreTextView.setEnabled(true);
            showErrorToast("Error loading comments.");
        }).start();
    }

    /**
     * Linear scan over all loaded comments, run once for every comment in each fetched page.
     */
    private boolean checkCommentExists(Comment comment) {
        for (Comment c : mComments) {
            if (c.id == comment.id) {
                return true;
            }
        }
        return false;
    }

    private void showErrorToast(String errorMessage) {
        Utils.INSTANCE.showToastWithStatus(errorMessage);
    }

    /**
     * The index refers to mComments as shown by the adapter; anonymous users only see a login
     * prompt.
     */
    @Override
    public void didPushLikeButtonAtIndex(int index) {
        if (UserSettings.isAnonymousUser()) {
            Utils.INSTANCE.showLoginSnackbar(this);
        } else {
            Comment comment = mComments.get(index);
            HashMap<String, String> postValues = new HashMap<>();
            postValues.put("user_id", mAppUserId);
            postValues.put("comment_id", String.valueOf(comment.id));

            // The local like flag and count flip at once, and the request's success or error
            // answers are ignored, so the list never waits for the server.
            if (comment.liked) {
                new NewsAPI.UnlikeComment(postValues, unlikeResponse -> {
                }, unlikeError -> {
                }).start();
                comment.liked = false;
                comment.likeCount -= 1;
                AnalyticsUtils.logNewsCommentUnliked(comment);
            } else {
                new NewsAPI.LikeComment(postValues, likeResponse -> {
                }, likeError -> {
                }).start();
                comment.liked = true;
                comment.likeCount += 1;
                AnalyticsUtils.logNewsCommentLiked(comment);
            }
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void successDeleteCommentAtIndex(int deletedCommentIndex) {
        // The index must still match mComments; the adapter refresh redraws the shortened list.
        mComments.remove(deletedCommentIndex);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void editingCommentAtIndex(int index) {
        //Automatically focus to update the cursorCurrentPosition
        editingIndex = index;
        // Index and comment are kept for pushSaveButton, which hands them to CommentPopupOptions.
        editingComment = mComments.get(index);
        // From here the field holds a copy of the comment's mention list, so later changes to
        // mentionedUsers do not reach editingComment.
        this.mentionedUsers = new ArrayList<>(editingComment.mentionedUsers);
        mCommentEditText.requestFocus();
        // With mentions, MentionUtils rebuilds the mention spans inside the stored text; otherwise
        // the plain text is loaded.
        if (mentionedUsers.size() != 0) {
            //Insert the mentioned users to the mention edit text
            MentionUtils.insertMentionedTextToMentionsEditText(editingComment.commentText, mentionedUsers, mCommentEditText);
            // Reset before rebuilding currentlyMentionUsers from the spans just inserted.
            shiftSoFar = 0;

            //Update whenever display the text with mentions in mentions edit text
            MentionUtils.updateCurrentlyMentionUser(mCommentEditText, shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans);
        } else mCommentEditText.setText(editingComment.commentText);
        // Puts the cursor after the last character so typing continues at the end.
        mCommentEditText.setSelection(mCommentEditText.getText().length()); //set cursor to the end
        Utils.INSTANCE.showKeyboard(this);
        mPostButton.setVisibility(View.GONE); //hide POST button
        // The Save and Cancel bar replaces the post button until hideEditingHeader runs.
        editingCommentLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void successEditCommentAtIndex(int index, Comment updateCooment) {
        // Only text and mentions are copied into the existing comment, so its id, like state and
        // position are kept.
        mComments.get(index).commentText = updateCooment.commentText;
        mComments.get(index).mentionedUsers = updateCooment.mentionedUsers;
        mAdapter.notifyDataSetChanged();
        hideEditingHeader();
        // Clearing all mention lists after hideEditingHeader leaves the box ready for a new post.
        currentlyMentionUsers.clear();
        mentionedSpans.clear();
        mentionedUsers.clear();
        mSaveButton.setEnabled(true);
    }

    @Override
    public void failedEditCommentAtIndex(int index) {
        mSaveButton.setEnabled(true);
    }

    @Override
    public void didSelectMentionItemAtIndex(UserMention userMentionItem) {
        // Current length plus the name length must not pass 1000; for example, 990 characters plus
        // a 12-character name gives 1002 and is refused.
        if(mCommentEditText.getText().length() + userMentionItem.getName().length() > 1000)
        {
            Utils.INSTANCE.showToastWithStatus( "Exceed the max length allowed: 1000 characters");
        } else {
            mCommentEditText.insertMention(userMentionItem);//Insert mention here
            // The picked user is recorded in mentionedUsers, then currentlyMentionUsers is
            // recomputed from the spans now in the box.
            MentionUtils.addMentionedUsers(mCommentEditText, userMentionItem, mentionedUsers);
            MentionUtils.updateCurrentlyMentionUser(mCommentEditText, shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans);
            // Swapping in an empty adapter and hiding the list closes the suggestions once a user
            // has been picked.
            mMentionListView.swapAdapter(new MentionListAdapter(NewsDetailsActivity.this, new ArrayList<>(), this), true);
            displaySuggestions(false);
            suggestions.clear();
            mCommentEditText.requestFocus();
        }
    }


    @Override
    public void onReceiveSuggestionsResult(@NonNull SuggestionsResult result, @NonNull String bucket) {
        // A fresh adapter is built for each result instead of updating the old one.
        List resultSuggestionList = result.getSuggestions();
        adapter = new MentionListAdapter(NewsDetailsActivity.this, result.getSuggestions(), this);
        mMentionListView.swapAdapter(adapter, true);
        boolean displaySuggestions = (resultSuggestionList != null && resultSuggestionList.size() > 0);
        // The height uses the loading bar's height as one row and is capped at three rows; with a
        // 40 px bar, 5 results give 120 px, 2 give 80 px and 0 give 0.
        if(resultSuggestionList.size() > 3){
            ViewGroup.LayoutParams layoutParams = mMentionListView.getLayoutParams();
            int newHeight = 3 * this.mMentionUserLoadingBar.getHeight();
            layoutParams.height = newHeight;
            mMentionListView.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = mMentionListView.getLayoutParams();
            int newHeight = resultSuggestionList.size() * this.mMentionUserLoadingBar.getHeight();
            layoutParams.height = newHeight;
            mMentionListView.setLayoutParams(layoutParams);
        }
        // The list is visible only when there is at least one suggestion.
        displaySuggestions(displaySuggestions);

    }

    @Override
    public void displaySuggestions(boolean display) {
        if (display) {
            mMentionListView.setVisibility(View.VISIBLE);
        } else {
            mMentionListView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isDisplayingSuggestions() {
        // Spyglass reads this to know whether the suggestion list is open.
        return mMentionListView.getVisibility() == View.VISIBLE;
    }

    @NonNull
    @Override
    public List<String> onQueryReceived(@NonNull final QueryToken queryToken) { //Start when there is first detection of on text changed event
        // Each call cancels the pending timer, shows an empty result at once to clear older
        // suggestions, and searches only after 400 ms pass without another query; typing "an"
        // quickly restarts the timer on each key, so only "an" is searched.
        List<String> buckets = Collections.singletonList(BUCKET); //a list of buckets contains one item
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        // A new list object each time lets fetchUsers notice, by reference, that a newer query
        // replaced its list.
        suggestions = new ArrayList<>();
        SuggestionsResult result = new SuggestionsResult(queryToken, suggestions);
        onReceiveSuggestionsResult(result, BUCKET); //Cancel everything about previous spy glass
        this.countDownTimer = new CountDownTimer(400, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // An empty keyword clears the suggestions instead of sending a search.
                if (!queryToken.getKeywords().isEmpty()) {
                    fetchUsers(queryToken);
                } else {
                    suggestions.clear();
                    SuggestionsResult result = new SuggestionsResult(queryToken, suggestions);
                    onReceiveSuggestionsResult(result, BUCKET);
                }
            }
        };
        this.countDownTimer.start();
        return buckets;
    }

    private void fetchUsers(QueryToken queryToken) {
        //The current existed suggestions list will be detected for filtering the users list
        String keyToken = queryToken.getKeywords();
        // Local matches from loaded comment authors come first; server results are added after
        // them.
        final ArrayList<UserMention> filteredUsers = MentionUtils.filterUserByDisplayName(this.mUsersFromComment, keyToken);
        // suggestions now points at this list, which the response handler compares by reference.
        suggestions = filteredUsers;
        mMentionUserLoadingBar.setVisibility(View.VISIBLE);
        new UserAPI.SearchList(keyToken, response -> {
            // A newer query has replaced the list since this search started.
            if (suggestions != filteredUsers) {
                mMentionUserLoadingBar.setVisibility(View.GONE);
                return;
            }
            JSONArray usersJsonArray = response.optJSONArray("users");
            if (usersJsonArray != null) {
                for (int i = 0; i < usersJsonArray.length(); i++) {
                    JSONObject jsonUser = usersJsonArray.optJSONObject(i);
                    User user = new User(jsonUser);
                    boolean userAlreadyCheck = false;
                    if (suggestions.size() != 0) {
                        for (UserMention existingItem : suggestions) {

                            // Ids are compared as strings, so a server user already found among
                            // local matches is not listed twice.
                            if (String.valueOf(user.getId()).equals(existingItem.getId())) {
                                userAlreadyCheck = true;
                            }
                        }
                    }
                    if (!userAlreadyCheck) {
                        suggestions.add(new UserMention(user.getDisplayName(), String.valueOf(user.getId()), user.getProfilePhotoUrl()));
                    }
                }
            }
            SuggestionsResult searchResult = new SuggestionsResult(queryToken, suggestions);
            onReceiveSuggestionsResult(searchResult, BUCKET);
            mMentionUserLoadingBar.setVisibility(View.GONE);
        }, error -> {
            // On a failed search the local matches stay in suggestions but no new result is
            // delivered.
            mMentionUserLoadingBar.setVisibility(View.GONE);
        }).start();
    }


    /**
     * Non-static inner class, so it can start activities and use the activity as context; its
     * mNews is the same object as the activity's, so like changes are seen by both.
     */
    class HeaderViewHolder {

        TextView titleTextView;
        TextView tagTextView;
        TextView newsTextView;
        TextView dateTextView;
        SimpleDraweeView newsImageView;
        TextView likesCountTextView;
        TextView likeTextView;
        LinearLayout newsLikesLayout;
        LinearLayout likeLayout;
        LinearLayout shareLayout;
        ImageView likeImageView;
        TextView loadMoreTextView;
        private News mNews;
        private String mAppUserId;
        private Context mContext;
        /**
         * Used only to check that at least one photo exists before opening the viewer.
         */
        private ArrayList<String> mNewsPhotoUrls = new ArrayList<>();
        private ArrayList<User> mNewsLikedUsers = new ArrayList<>();

        HeaderViewHolder(View view, Context context, News news) {
            mContext = context;
            titleTextView = (TextView) view.findViewById(R.id.text_title);
            dateTextView = (TextView) view.findViewById(R.id.text_date);
            tagTextView = (TextView) view.findViewById(R.id.text_tag);
            newsTextView = (TextView) view.findViewById(R.id.text_content);
            newsImageView = (SimpleDraweeView) view.findViewById(R.id.image_news);
            likesCountTextView = (TextView) view.findViewById(R.id.text_likes);
            likeLayout = (LinearLayout) view.findViewById(R.id.layout_like);
            likeImageView = (ImageView) view.findViewById(R.id.image_comment_like);
            likeTextView = (TextView) view.findViewById(R.id.text_comment_like);
            newsLikesLayout = (LinearLayout) view.findViewById(R.id.layout_news_likes);
            loadMoreTextView = (TextView) view.findViewById(R.id.text_comment_load_more);
            shareLayout = (LinearLayout) view.findViewById(R.id.layout_share);

            mNews = news;
            // A News without a photos list leaves the URL list empty.
            if (mNews.photos != null) {
                for (Photo photo : mNews.photos) {
                    mNewsPhotoUrls.add(photo.url);
                }
            }
            mAppUserId = UserSettings.getUserId();

            // Binds the known fields at once, then loads likers in the background, then wires the
            // click listeners.
            refreshView();
            fetchLikedUsers();
            holderOnClick();
        }

        private void holderOnClick() {
            newsImageView.setOnClickListener(this::pushNewsImage);
            shareLayout.setOnClickListener(this::pushShare);
            likeLayout.setOnClickListener(this::pushLike);
        }

        private void fetchLikedUsers() {
            // The list is cleared before refilling so repeated calls after like or unlike do not
            // duplicate avatars; a missing "users" array or bad entry raises an exception that the
            // catch swallows, leaving the row as it was.
            new NewsAPI.GetLikes(String.valueOf(mNews.id), 1, 5, response -> {
                try {
                    mNewsLikedUsers.clear();
                    JSONArray likedUserArray = response.optJSONArray("users");
                    for (int i = 0; i < likedUserArray.length(); i++) {
                        JSONObject jsonUser = likedUserArray.getJSONObject(i);
                        User user = new User(jsonUser);
                        mNewsLikedUsers.add(user);
                    }
                    Timber.d("Liked users: " + likedUserArray);
                    refreshLikesLayout();
                } catch (Exception ignored) {
                }
            }, error -> {
            }).start();
        }

        /**
         * Rebuilds the whole avatar row each time: old views are removed, and each avatar gets a
         * letter image from the display name as placeholder; with no likers both the count and the
         * row are hidden.
         */
        void refreshLikesLayout() {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            if (mNewsLikedUsers.size() > 0) {
                likesCountTextView.setVisibility(View.VISIBLE);
                newsLikesLayout.setVisibility(View.VISIBLE);
                newsLikesLayout.removeAllViews();
                for (User user : mNewsLikedUsers) {
                    FrameLayout likedUserLayout = (FrameLayout) inflater.inflate(R.layout.item_liked_user, null);
                    newsLikesLayout.addView(likedUserLayout);
                    SimpleDraweeView likeView = (SimpleDraweeView) likedUserLayout.findViewById(R.id.image_view);
                    ImageUtils.setDraweeImage(likeView, user.getProfilePhotoUrl(), 80);
                    GenericDraweeHierarchy hierarchy = likeView.getHierarchy();
                    hierarchy.setPlaceholderImage(ImageUtils.createLetterImage(NewsDetailsActivity.this, user.getDisplayName()));
                }
            } else {
                likesCountTextView.setVisibility(View.GONE);
                newsLikesLayout.setVisibility(View.GONE);
            }
        }

        /**
         * The date is set only when StringUtils accepts it, the tag is shown with its first
         * character capitalized, and only the first photo is shown, with the image hidden when
         * there are none.
         */
        void refreshView() {
            titleTextView.setText(mNews.title);
            if (StringUtils.isValid(mNews.postedOn)) {
                dateTextView.setText(mNews.postedOn);
            }
            if (tagTextView != null && mNews.type != null) {
                tagTextView.setText(StringUtils.capitalizeFirstCharacter(mNews.type));
            }
            if (mNews.content != null && newsTextView != null) {
                newsTextView.setText(mNews.content);
            }
            if (mNews.photos != null && mNews.photos.size() > 0) {
                newsImageView.setImageURI(Uri.parse(mNews.photos.get(0).url));
            } else {
                newsImageView.setVisibility(View.GONE);
            }
            if (mNews.liked) {
                likeImageView.setImageResource(R.drawable.social_bar_like_on);
                likeTextView.setText("Liked");
            } else {
                likeImageView.setImageResource(R.drawable.social_bar_like);
                likeTextView.setText("Like");
            }
        }

        /**
         * Opens the pager with every photo of the news; taps do nothing when there are none.
         */
        void pushNewsImage(View view) {
            Timber.d("Push Image");
            if (mNewsPhotoUrls.size() > 0) {
                PhotoViewerActivity.openPagerActivity(NewsDetailsActivity.this, mNews.photos);
            }
        }

        /**
         * The subject comes from the tapped view's tag stored under R.string.app_name; the text is
         * the news title plus a fixed suffix, sent through a chooser.
         */
        void pushShare(View view) {
            Timber.d("Push Share");

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            String shareSubject = (String) view.getTag(R.string.app_name);
            share.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            share.putExtra(Intent.EXTRA_TEXT, mNews.title + " - View on Sample App: http://www.sample-app.example");
            startActivity(Intent.createChooser(share, "Share via"));
            AnalyticsUtils.logNewsShared(mNews);
        }

        /**
         * Anonymous users get the login prompt; others toggle based on the current liked flag.
         */
        void pushLike(View view) {
            if (UserSettings.isAnonymousUser()) {
                Utils.INSTANCE.showLoginSnackbar(NewsDetailsActivity.this);
            } else {
                Timber.d("Push Like");
                if (mNews.liked) {
                    unlikeNews();
                    AnalyticsUtils.logNewsUnliked(mNews);
                } else {
                    likeNews();
                    AnalyticsUtils.logNewsLiked(mNews);
                }
            }
        }

        /**
         * The liked flag changes only after the server succeeds, and errors are ignored, so a
         * failed request leaves the state as it was; refreshView and fetchLikedUsers then update
         * the icon and the liker row.
         */
        void likeNews() {
            new NewsAPI.LikeNews(mAppUserId, mNews, (response) -> {
                mNews.liked = true;
                refreshView();
                fetchLikedUsers();
            }, (error) -> {
            }).start();
        }

        /**
         * Mirror of likeNews: the flag is cleared only on success, and both the liker row and the
         * label are then refreshed.
         */
        void unlikeNews() {
            new NewsAPI.UnlikeNews(mAppUserId, mNews, (response) -> {
                mNews.liked = false;
                fetchLikedUsers();
                refreshView();
            }, (error) -> {
            }).start();
        }
    }
}
