/*
 * Shows one review: a header with the shop, the author, photos, likes, sharing, editing and an ad
 * slot, above a paged list of comments where the user can post, edit, delete, like and reply, with
 * @-mentions typed through a spyglass MentionsEditText. The review reaches the screen as a sticky
 * EventBus event posted by openActivity and removed in onCreate, and a configuration change hands
 * it on through the retained non-configuration instance. Comments live in mComments, which
 * CommentAdapter shows and whose indexes come back through the listener callbacks. Posting,
 * editing and replying share one input box, and the mode flags and mention lists decide what the
 * Save and Post buttons send. Mention suggestions come first from authors already seen on the
 * page, then from a debounced server search.
 */
package com.renronix.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.adapters.CommentAdapter;
import com.renronix.adapters.MentionListAdapter;
import com.renronix.adapters.SingleAdsAdapter;
import com.renronix.listeners.CommentListener;
import com.renronix.listeners.MentionListener;
import com.renronix.listeners.ReplyCommentListener;
import com.renronix.models.Ads;
import com.renronix.models.Comment;
import com.renronix.models.Review;
import com.renronix.models.User;
import com.renronix.models.UserMention;
import com.renronix.models.UserPoint;
import com.renronix.networking.ReviewAPI;
import com.renronix.networking.UserAPI;
import com.renronix.screens.CelebrationActivity;
import com.renronix.screens.ShareReviewActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.UserListActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.AnimUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.MentionUtils;
import com.renronix.utils.ShareUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.renronix.viewmodels.AdsViewModel;
import com.renronix.widgets.CommentPopupOptions;
import com.renronix.widgets.ReplyCommentPopupOptions;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;
import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Receives row actions from CommentAdapter through CommentListener and ReplyCommentListener, and
 * taps on suggestion rows through MentionListener. The three spyglass interfaces let the input box
 * report mention tokens and ask whether suggestions are showing.
 */
public class ReviewDetailsActivity extends AppCompatActivity implements CommentListener,
        ReplyCommentListener, MentionListener, QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
    /**
     * Name of the only suggestion bucket. onQueryReceived returns it and every suggestion result
     * is published under it.
     */
    private static final String BUCKET = "users";

    private Review mReview;
    private ListView mListView;
    private HeaderViewHolder mHeaderView;
    private CommentAdapter mAdapter;
    private TextView mLoadMoreTextView;
    /**
     * The same list instance is handed to CommentAdapter, so changes here show after
     * notifyDataSetChanged, and the comment indexes passed to the callbacks point into it.
     */
    private ArrayList<Comment> mComments = new ArrayList<>();
    /**
     * Local pool for mention suggestions: the review author plus comment authors, without the
     * signed-in user and without repeated ids.
     */
    private ArrayList<User> mUsersFromComment = new ArrayList<>();
    /**
     * Starts from the server's total_items, then goes up by one per posted comment or reply and
     * down by one per delete. It drives the header count and the empty message.
     */
    private int mTotalComments = 0;
    /**
     * Next page to ask for. It starts at 1 and moves on only when a page returns at least one
     * comment.
     */
    private int mCurrentCommentPage = 1;
    /**
     * Set in onTextChanged and compared with cursorPositionBefore to spot several characters
     * arriving at once.
     */
    private int cursorCurrentPosition;
    private int cursorPositionBefore;
    /**
     * Suggestions handed to spyglass. fetchUsers replaces it with a new list rather than filling
     * the old one.
     */
    private ArrayList<UserMention> suggestions = new ArrayList<>();
    private MentionsEditText mCommentEditText;
    /**
     * Users inserted as mentions, seeded from a comment when editing or replying. All three
     * mention lists are cleared after a successful post or edit.
     */
    private ArrayList<UserMention> mentionedUsers = new ArrayList<>();
    /**
     * Mentions still present in the text, rebuilt by MentionUtils.updateCurrentlyMentionUser
     * before each send.
     */
    private ArrayList<UserMention> currentlyMentionUsers = new ArrayList<>();
    private List<MentionSpan> mentionedSpans = new ArrayList<>();
    private RecyclerView mMentionListView;
    private ProgressBar mMentionUserLoadingBar;
    private MentionListAdapter adapter;
    /**
     * Debounce timer for mention searches, cancelled and restarted on every new query token.
     */
    private CountDownTimer countDownTimer;
    /**
     * Newest query token. fetchUsers compares against it to drop answers to older queries.
     */
    private QueryToken mLatestQueryToken;
    private RelativeLayout editingCommentLayout;
    private ImageView mPostButton;
    private RelativeLayout replyingCommentLayout;
    private TextView mSaveButton;
    private TextView mCancelButton;
    /**
     * Comment or reply open in the input box for editing, with its top-level index and, for
     * replies, its index inside that comment's replies.
     */
    private Comment editingComment;
    private int editingIndex;
    private int editingReplyIndex;
    private int shiftSoFar;
    /**
     * Set when a posted comment reports a level-up, and reset once the celebration screen opens.
     */
    private boolean mShowCelebration = false;
    /**
     * isReplying makes submitComment send reply_to_comment_id; isEditingReply makes Save use the
     * reply edit path.
     */
    private boolean isReplying = false;
    private boolean isEditingReply = false;
    private TextView replyingTitle;
    private TextView mCancelReply;
    /**
     * The top-level comment a new reply is attached to, even when the user tapped reply on one of
     * its replies.
     */
    private Comment replyingComment;
    private static final String EXTRA_SHOW_KEYBOARD = "extra_show_keyboard";

    public static void openActivity(Context context, Review review) {
        openActivity(context, review, false);
    }

    /**
     * A null review returns without opening anything. Otherwise the review is posted as a sticky
     * event for onCreate to take. Sticky events are kept per class, so a newer post replaces one
     * not yet taken.
     */
    public static void openActivity(Context context, Review review, boolean showKeyboard) {
        if (review == null) {
            return;
        }

        EventBus.getDefault().postSticky(review);
        Intent intent = new Intent(context, ReviewDetailsActivity.class);
        intent.putExtra(EXTRA_SHOW_KEYBOARD, showKeyboard);
        context.startActivity(intent);
    }

    /**
     * Loads the review by id and opens the screen with the keyboard flag false once it arrives. On
     * error nothing opens and nothing is shown.
     */
    public static void openActivity(Context context, String reviewId) {
        new ReviewAPI.Show(
                reviewId, UserSettings.getUserId(),
                response -> openActivity(context, new Review(response), false),
                error -> {}
        ).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review_details);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Review");

            ColorDrawable colorDrawable = new ColorDrawable();
            // Admins get a black action bar and everyone else the primary colour.
            int backgroundColor = UserSettings.isAdmin() ? R.color.black : R.color.primary;
            colorDrawable.setColor(ContextCompat.getColor(this, backgroundColor));
            actionBar.setBackgroundDrawable(colorDrawable);
        }

        mListView = findViewById(R.id.list_view);
        mPostButton = findViewById(R.id.button_post_comment);
        editingCommentLayout = findViewById(R.id.editing_comment_header);
        mCommentEditText = findViewById(R.id.edit_comment);
        mMentionListView = findViewById(R.id.mention_list);
        mMentionUserLoadingBar = findViewById(R.id.mention_user_loading_bar);
        mSaveButton = findViewById(R.id.editing_save_button);
        replyingCommentLayout = findViewById(R.id.layout_replying_comment);
        replyingTitle = findViewById(R.id.replying_title);
        mCancelButton = findViewById(R.id.editing_cancel_button);
        mCancelReply = findViewById(R.id.replying_cancel);

        // Removing the sticky event consumes it, so each posted Review opens exactly one screen.
        // A configuration change keeps the review it already had. With none, the screen closes at once.
        Object retainedReview = getLastCustomNonConfigurationInstance();
        mReview = retainedReview instanceof Review ? (Review) retainedReview
                : EventBus.getDefault().removeStickyEvent(Review.class);

        // Without a review the screen finishes at once and none of the setup below runs, so the
        // header, adapter and button listeners stay unset.
        if (mReview == null) {
            Timber.d("Review is null, closing activity");
            finish();
        } else {
            // Setup header view
            View headerView = getLayoutInflater().inflate(R.layout.header_review_details, null);
            mHeaderView = new HeaderViewHolder(ReviewDetailsActivity.this, headerView, mReview);
            // The load-more link sits inside the header, above the comments, and loads the next
            // page.
            mLoadMoreTextView = mHeaderView.loadMoreTextView;
            mLoadMoreTextView.setOnClickListener(v -> pushLoadMore());
            mHeaderView.updateHeaderView();
            mListView.addHeaderView(headerView);
            mHeaderView.mEmptyTextView.setText("No comment yet for this review");


            // Setup list & adapter
            mAdapter = new CommentAdapter(this, mComments, this, mReview);
            mAdapter.setReplyListener(this);
            mListView.setAdapter(mAdapter);

            // Seeds the mention pool with the review author unless that author is the signed-in
            // user. Ids are compared as strings.
            if (mReview.user != null) {
                if (!UserSettings.getUserId().equals(String.valueOf(mReview.user.getId()))) {
                    mUsersFromComment.add(mReview.user);
                }
            }

            // First page of comments. Later pages come from the load-more link.
            fetchComments(1);

            // A grid with one column lays the suggestions out as a plain vertical list.
            mMentionListView.setLayoutManager(new GridLayoutManager(ReviewDetailsActivity.this, 1));
            adapter = new MentionListAdapter(this, new ArrayList<>(), this);
            mMentionListView.setAdapter(adapter);

            editingCommentLayout.setVisibility(View.GONE);
            replyingCommentLayout.setVisibility(View.GONE);

            // After this set-up, typing a mention token makes spyglass call onQueryReceived and
            // ask displaySuggestions to show or hide the list.
            MentionUtils.setUpMentionsEditText(mCommentEditText);

            mCommentEditText.setQueryTokenReceiver(this);
            mCommentEditText.setSuggestionsVisibilityManager(this);

            mCommentEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Post is enabled only for text that is not blank after trimming. Three spaces
                    // leave it disabled.
                    boolean mayComment = s.toString().trim().length() > 0;
                    mPostButton.setEnabled(mayComment);

                    cursorCurrentPosition = mCommentEditText.getSelectionStart();
                    // Counts leading spaces up to the first other character. For "  hi" shiftSoFar
                    // becomes 2, and for "hi" it is 0.
                    shiftSoFar = 0;
                    for (char c : mCommentEditText.getText().toString().toCharArray()) {
                        if (c == ' ')
                            shiftSoFar++;
                        else break;
                    }


                    // A jump of more than one means several characters arrived in one change, as
                    // with a paste. From 3 to 10 gives the 7 inserted characters, which
                    // MentionUtils reworks. One typed character moves the cursor by 1 and is
                    // skipped, and a deletion gives a negative jump.
                    if (cursorCurrentPosition - cursorPositionBefore > 1) {
                        String word = mCommentEditText.getText()
                                .subSequence(cursorPositionBefore, cursorCurrentPosition)
                                .toString();

                        MentionUtils.updateEditTextAfterUserPaste(mCommentEditText, cursorPositionBefore, cursorCurrentPosition, word);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Records the cursor before each change so onTextChanged can measure how far
                    // it moved.
                    cursorPositionBefore = mCommentEditText.getSelectionStart();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // An anonymous user who focuses the box gets the login snackbar and loses focus, so
            // typing cannot start.
            mCommentEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && UserSettings.isAnonymousUser()) {
                    Utils.INSTANCE.showLoginSnackbar(ReviewDetailsActivity.this);
                    mCommentEditText.clearFocus();
                }
            });
            AnalyticsUtils.logReviewDetailsViewed(mReview);

            pushOnClick();
        }
    }

    /**
     * Binds Cancel and Save for editing, Cancel for replying, and Post. It runs only once a review
     * exists.
     */
    private void pushOnClick() {
        mCancelButton.setOnClickListener(this::pushCancelButton);
        mSaveButton.setOnClickListener(this::pushSaveButton);
        mCancelReply.setOnClickListener(this::pushCancelReplyButton);
        mPostButton.setOnClickListener(this::pushPostButton);
    }

    /**
     * Hands the review to the recreated activity. The sticky event is already gone by then, so
     * without this a rotation would find no review and close the screen.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return mReview;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_review_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager manager = getSupportFragmentManager();
        switch (item.getItemId()) {
            // Up closes the screen when no fragments are stacked, and otherwise pops one fragment.
            case android.R.id.home:
                if (manager.getBackStackEntryCount() == 0) {
                    finish();
                } else {
                    manager.popBackStack();
                }

                return true;
            case R.id.share:
                // Check if review is not null
                if (mReview != null && !UserSettings.isAnonymousUser()) {
                    String shortUrl = ShareUtils.buildNewShareReviewURL(mReview.publicId);
                    // Check if short URL is not null
                    if (shortUrl != null) {
                        ShareUtils.shareReview(ReviewDetailsActivity.this, mReview.shopName, mReview.text, shortUrl);
                    }
                } else {
                    Utils.INSTANCE.showLoginSnackbar(ReviewDetailsActivity.this);
                }

                // Logged on every tap, whether or not a share sheet opened.
                AnalyticsUtils.logReviewShareButtonTapped(mReview);


                // Reviews of shops in Japan also log a per-country behaviour event.
                if(mReview.shop.getCountry().equals("JP")){
                    AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Review Share Button Tapped");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public List<String> onQueryReceived(QueryToken queryToken) {
        List<String> buckets = Collections.singletonList(BUCKET);

        if (countDownTimer != null) countDownTimer.cancel();
        mLatestQueryToken = queryToken;
        mMentionUserLoadingBar.setVisibility(View.GONE);

        suggestions.clear();

        SuggestionsResult finalResult = new SuggestionsResult(queryToken, this.suggestions);
        onReceiveSuggestionsResult(finalResult, BUCKET);

        // The 100 ms ticks do nothing. Only onFinish acts, and a cancelled timer never reaches it.
        countDownTimer = new CountDownTimer(400, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // An empty keyword, as after typing just the trigger, publishes an empty list
                // instead of searching.
                if (!queryToken.getKeywords().isEmpty()) {
                    ReviewDetailsActivity.this.fetchUsers(queryToken);
                } else {
                    suggestions.clear();

                    SuggestionsResult result =
                            new SuggestionsResult(queryToken, suggestions);
                    onReceiveSuggestionsResult(result, BUCKET);
                }
            }
        }.start();

        return buckets;
    }

    /**
     * Builds suggestions in two steps: local pool matches for the keyword first, then server
     * results whose ids are not already listed. The combined list is published only when the
     * server answers.
     */
    private void fetchUsers(final QueryToken token) {
        final String query = token.getKeywords();

        // Start with matching users already seen in this review's comments
        suggestions = MentionUtils.filterUserByDisplayName(mUsersFromComment, query);

        mMentionUserLoadingBar.setVisibility(View.VISIBLE);

        new UserAPI.SearchList(
                query,
                response -> {
                    // Compared by identity: an answer for a token that is no longer the newest is
                    // dropped and changes nothing.
                    if (token != mLatestQueryToken) return;
                    JSONArray userArray = response.optJSONArray("users");
                    if (userArray != null) {
                        for (int i = 0; i < userArray.length(); ++i) {
                            JSONObject userJson = userArray.optJSONObject(i);
                            User newUser = new User(userJson);
                            boolean isDuplicateElement = false;

                            // Removes duplicates by id string, so local matches win. With local id
                            // 12, a server answer of 12 and 30 adds only 30.
                            if (suggestions.size() != 0) {
                                for (UserMention userMention : suggestions) {
                                    if (String.valueOf(newUser.getId()).equals(userMention.getId())) {
                                        isDuplicateElement = true;
                                    }
                                }
                            }
                            if (!isDuplicateElement) {
                                suggestions.add(new UserMention(newUser.getDisplayName(),
                                        String.valueOf(newUser.getId()), newUser.getProfilePhotoUrl()));
                            }
                        }
                    }

                    SuggestionsResult result = new SuggestionsResult(token, suggestions);
                    onReceiveSuggestionsResult(result, BUCKET);
                    mMentionUserLoadingBar.setVisibility(View.GONE);
                },
                error -> mMentionUserLoadingBar.setVisibility(View.GONE)
        ).start();
    }

    /**
     * Swaps in a fresh adapter for the result and sizes the list by the loading bar's height as
     * one row. Five suggestions give three rows of height, so the list scrolls. Two give two rows,
     * and none gives zero height and a hidden list.
     */
    @Override
    public void onReceiveSuggestionsResult(SuggestionsResult result, String bucket) {
        List<? extends Suggestible> currentSuggestions = result.getSuggestions();

        adapter = new MentionListAdapter(ReviewDetailsActivity.this, result.getSuggestions(), ReviewDetailsActivity.this);

        mMentionListView.swapAdapter(adapter, true);

        boolean display = currentSuggestions != null && currentSuggestions.size() > 0;

        if (Objects.requireNonNull(currentSuggestions).size() > 3) {
            ViewGroup.LayoutParams params = mMentionListView.getLayoutParams();
            params.height = mMentionUserLoadingBar.getHeight() * 3;
            mMentionListView.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = mMentionListView.getLayoutParams();
            params.height = mMentionUserLoadingBar.getHeight() * currentSuggestions.size();
            mMentionListView.setLayoutParams(params);
        }

        displaySuggestions(display);
    }

    /**
     * Called by this class and by spyglass. GONE also frees the list's space in the layout.
     */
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
        return (mMentionListView.getVisibility() == View.VISIBLE);
    }

    /**
     * The link stays disabled until fetchComments re-enables it, on error or when a page brings
     * comments, so quick taps cannot ask for the same page twice.
     */
    private void pushLoadMore() {
        mLoadMoreTextView.setEnabled(false);
        fetchComments(mCurrentCommentPage);
    }

    /**
     * Opens a multi-line dialog prefilled with the review text and the cursor at the end. The Save
     * listener is attached after show() because the dialog's own positive handler would close it
     * even when the text is too short.
     */
    private void openEditDialog(final Review review) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Edit review")
                .setCancelable(false);

        String content = review.text;

        final EditText input = new EditText(ReviewDetailsActivity.this);
        input.setSingleLine(false);
        input.setMinLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setGravity(Gravity.TOP | Gravity.START);
        if (content != null) {
            input.setText(content);
            input.setSelection(input.getText().length());
        }
        input.requestFocus();
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up so the user can type in the dialog at once.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        builder.setView(input);
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            Utils.INSTANCE.hideKeyboard(ReviewDetailsActivity.this);
            input.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        });

        // Placeholder. The real Save handler is set on the shown button below.
        builder.setPositiveButton("Save", null);

        final AlertDialog dialog = builder.create();

        dialog.show();

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        button.setOnClickListener(v -> {
            boolean wantToCloseDialog = false;
            String newReview = input.getText().toString().trim();
            // The trimmed text needs at least 20 characters. With 19 a toast appears and the
            // dialog stays open.
            if (newReview.length() < 20) {
                Utils.INSTANCE.showToastWithStatus(ReviewDetailsActivity.this,"Review must be more than 20 characters.");
            } else {
                wantToCloseDialog = true;
                // Unchanged text closes the dialog without sending a request.
                if (!review.text.equals(newReview)) {
                    editReview(review, newReview);
                }

                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                input.clearFocus();
            }

            if (wantToCloseDialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the review id and the trimmed text. On success the text is stored in mReview and the
     * header is updated, and on error a toast appears. The analytics event is logged when the
     * request starts, whatever the outcome.
     */
    private void editReview(Review review, String newReview) {

        HashMap<String, String> params = new HashMap<>();
        params.put("review_id", String.valueOf(review.id));
        params.put("review_text", newReview.trim());

        new ReviewAPI.EditReview(
                params, review,
                response -> {
                    Utils.INSTANCE.showToastWithStatus("Success editing review");
                    mReview.text = newReview;
                    mHeaderView.reviewTextView.setText(newReview);
                },
                error -> Utils.INSTANCE.showToastWithStatus("Error editing review")
        ).start();

        AnalyticsUtils.logReviewEdited(review);
    }

    /**
     * Hides the count and shows progress while a page loads. Each new comment is put at the front
     * of mComments, so a page [A,B,C] reads C,B,A, and a next page [D,E] gives E,D,C,B,A. Comments
     * that Utils.isCommentExists finds in the list are skipped.
     */
    private void fetchComments(int page) {
        mHeaderView.commentCountTextView.setVisibility(View.GONE);
        mHeaderView.mProgressBar.setVisibility(View.VISIBLE);

        new ReviewAPI.GetComments(
                mReview.id, UserSettings.getUserId(), false, page,
                response -> {
                    Timber.d("Response %s", response);
                    // Missing fields fall back to a total of 0 and to no next page.
                    mTotalComments = response.optInt("total_items", 0);
                    boolean hasNextPage = response.optBoolean("has_next_page", false);

                    JSONArray comments = response.optJSONArray("comments");
                    if (comments != null && comments.length() > 0) {
                        for (int i = 0; i < comments.length(); ++i) {
                            JSONObject commentJson = comments.optJSONObject(i);
                            Comment newComment = new Comment(commentJson);

                            boolean isDuplicateComment = Utils.INSTANCE.isCommentExists(newComment, mComments);

                            if(!isDuplicateComment){
                                mComments.add(0, newComment);

                                boolean isDuplicateElement = false;
                                // Adds each new comment author to the mention pool once, leaving
                                // out the signed-in user.
                                if (mUsersFromComment.size() != 0) {
                                    for (User user : mUsersFromComment) {
                                        if (newComment.user.getId() == user.getId()) {
                                            isDuplicateElement = true;
                                        }
                                    }
                                }
                                if (!isDuplicateElement) {
                                    if (!UserSettings.getUserId().equals(String.valueOf(newComment.user.getId()))) {
                                        mUsersFromComment.add(newComment.user);
                                    }
                                }
                            }
                        }
                        mAdapter.notifyDataSetChanged();

                        // The page counter and the link move on only when this page had comments,
                        // so an empty page is asked for again on the next tap.
                        mCurrentCommentPage++;
                        mLoadMoreTextView.setEnabled(true);

                    }

                    // The link shows only while the server reports another page.
                    mHeaderView.loadMoreLayout.setVisibility(hasNextPage ? View.VISIBLE : View.GONE);

                    updateCommentCount();

                    mHeaderView.mProgressBar.setVisibility(View.GONE);
                },
                error -> {
                    mHeaderView.mProgressBar.setVisibility(View.GONE);
                    mLoadMoreTextView.setEnabled(true);
                }
        ).start();
    }

    /**
     * Writes the total into the review's commentCount and shows a pluralised count. A total of
     * zero shows the empty message instead of the count.
     */
    private void updateCommentCount() {
        mReview.commentCount = mTotalComments;
        mHeaderView.commentCountTextView.setText(StringUtils.pluralFromCount("Comment", mTotalComments, true));

        if (mTotalComments == 0) {
            mHeaderView.mEmptyTextView.setVisibility(View.VISIBLE);
            mHeaderView.commentCountTextView.setVisibility(View.GONE);
        } else {
            mHeaderView.mEmptyTextView.setVisibility(View.GONE);
            mHeaderView.commentCountTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inner class so it can reach the activity's fields and methods, such as openEditDialog and
     * mReview. Its review is the same object as mReview, so changes made through either one are
     * seen by both.
     */
    class HeaderViewHolder {
        public Review review;

        private SimpleDraweeView shopImageView;
        private TextView shopNameTextView;
        private TextView shopAddressTextView;
        private SimpleDraweeView reviewImageView;
        private TextView photoCountTextView;
        private TextView reviewTextView;
        private TextView commentCountTextView;
        private TextView mEmptyTextView;
        private ProgressBar mProgressBar;
        private SimpleDraweeView userImageView;
        private TextView userNameTextView;
        private TextView userDateTextView;
        private View shopSection;
        private View userSection;
        private ImageView likeImageView;
        private TextView likeTextView;
        private LinearLayout likeLayout;
        private LinearLayout shareLayout;
        private LinearLayout editLayout;
        private LinearLayout loadMoreLayout;
        private TextView loadMoreTextView;
        private TextView reviewLikeCountTextView;
        private Context mContext;
        private RecyclerView adsRecycleView;

        /**
         * Only looks up the views. updateHeaderView fills them and sets their listeners.
         */
        HeaderViewHolder(Context context, View headerView, Review review) {
            this.review = review;
            mContext = context;

            adsRecycleView = headerView.findViewById(R.id.ads_recycle_view);
            shopImageView = headerView.findViewById(R.id.image_shop);
            shopNameTextView = headerView.findViewById(R.id.text_shop_name);
            shopAddressTextView = headerView.findViewById(R.id.text_shop_address);
            reviewImageView = headerView.findViewById(R.id.image_review);
            photoCountTextView = headerView.findViewById(R.id.text_photo_count);
            reviewTextView = headerView.findViewById(R.id.text_review);
            commentCountTextView = headerView.findViewById(R.id.text_comment_count);
            mEmptyTextView = headerView.findViewById(R.id.text_empty);
            mProgressBar = headerView.findViewById(R.id.progress_bar);
            userImageView = headerView.findViewById(R.id.image_user);
            userNameTextView = headerView.findViewById(R.id.text_user_name);
            userDateTextView = headerView.findViewById(R.id.text_date);
            shopSection = headerView.findViewById(R.id.section_shop);
            userSection = headerView.findViewById(R.id.section_user);
            likeImageView = headerView.findViewById(R.id.image_like);
            likeTextView = headerView.findViewById(R.id.text_like);
            likeLayout = headerView.findViewById(R.id.layout_like);
            shareLayout = headerView.findViewById(R.id.layout_share);
            editLayout = headerView.findViewById(R.id.layout_edit);
            loadMoreLayout = headerView.findViewById(R.id.layout_load_more);
            loadMoreTextView = headerView.findViewById(R.id.text_review_load_more);
            reviewLikeCountTextView = headerView.findViewById(R.id.text_review_like_count);

        }

        void updateHeaderView() {
            SingleAdsAdapter adsAdapter = new SingleAdsAdapter(ReviewDetailsActivity.this);
            adsRecycleView.setAdapter(adsAdapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(ReviewDetailsActivity.this, LinearLayoutManager.VERTICAL, false);
            adsRecycleView.setLayoutManager(layoutManager);

            // Asks the ad adapter for one premium ad placement tied to this screen, in the small
            // size.
            Ads ads = new Ads("review_details", Ads.Package.PREMIUM);
            adsAdapter.addAds(ads, AdsViewModel.Size.SMALL, true, true);

            shopNameTextView.setText(review.shop.getName());
            shopAddressTextView.setText(review.shop.getFormattedAddress());
            shopImageView.setImageURI(Uri.parse(review.shop.getCoverPhotoUrl()));
            shopSection.setOnClickListener(v -> ShopDetailsActivity.Companion.open(mContext, review.shop));

            reviewTextView.setText(review.text);
            // No photos hides the image and count. One photo shows the image without a count.
            // Three show the first photo and "3 photos".
            if (review.photos != null && review.photos.size() > 0) {
                if (review.photos.size() > 1) {
                    photoCountTextView.setVisibility(View.VISIBLE);
                    photoCountTextView.setText(review.photos.size() + " photos");
                } else {
                    photoCountTextView.setVisibility(View.GONE);
                }
                String photoURL = String.valueOf(Uri.parse(review.photos.get(0).url));
                reviewImageView.setImageURI(Uri.parse(photoURL));
            } else {
                photoCountTextView.setVisibility(View.GONE);
                reviewImageView.setVisibility(View.GONE);
            }
            // Opens the pager over all photos. With none the image is GONE, so it cannot be
            // tapped.
            reviewImageView.setOnClickListener(v -> PhotoViewerActivity.openPagerActivity(mContext, review.photos));

            if (review.user != null) {
                String userDisplayName = review.user.getDisplayName();
                userImageView.setImageURI(Uri.parse(review.user.getProfilePhotoUrl()));
                // A letter image made from the display name shows until the profile photo loads.
                userImageView.getHierarchy().setPlaceholderImage(ImageUtils.createLetterImage(mContext, userDisplayName));

                // The official badge wins over the top-user badge. The trailing space keeps the
                // name apart from the drawable.
                if (mReview.user.isOfficial()) {
                    userNameTextView.setText(userDisplayName + " ");
                    userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0);
                } else if (mReview.user.isTopUser()) {
                    userNameTextView.setText(userDisplayName + " ");
                    userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top_user, 0);
                } else {
                    userNameTextView.setText(userDisplayName);
                    userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                userDateTextView.setText(review.postedDate);
                // Opening the author's profile needs a signed-in user. The analytics event is
                // logged either way.
                userSection.setOnClickListener(v -> {
                    if (!UserSettings.isAnonymousUser()) {
                        UserDetailsActivity.Companion.openActivity(mContext, String.valueOf(review.user.getId()));
                    } else {
                        Utils.INSTANCE.showLoginSnackbar(mContext);
                    }

                    AnalyticsUtils.logUserProfileViewedReview(review);
                });
            }

            if (review.liked) {
                likeImageView.setImageResource(R.drawable.social_bar_like_on);
                likeTextView.setText("Liked");
            } else {
                likeImageView.setImageResource(R.drawable.social_bar_like);
                likeTextView.setText("Like");
            }

            updateReviewLikeCount();

            // Optimistic toggle: likeReview or unlikeReview flips the local state and count at
            // once and fires the request without waiting for it, then the count text is rebuilt.
            likeLayout.setOnClickListener(v -> {
                if (!UserSettings.isAnonymousUser()) {
                    AnimUtils.addBounceAnimation(mContext, likeImageView);
                    if (review.liked) {
                        unlikeReview();
                    } else {
                        likeReview();
                    }
                    updateReviewLikeCount();
                } else {
                    Utils.INSTANCE.showLoginSnackbar(mContext);
                }
            });

            shareLayout.setOnClickListener(v -> {
                if (!UserSettings.isAnonymousUser()) {
                    String shortUrl = ShareUtils.buildNewShareReviewURL(review.publicId);
                    // Check if short URL is not null
                    if (shortUrl != null) {
                        ShareUtils.shareReview(mContext, review.shopName, review.text, shortUrl);
                    }
                } else {
                    Utils.INSTANCE.showLoginSnackbar(mContext);
                }

                AnalyticsUtils.logReviewShareButtonTapped(review);

                if(review.shop.getCountry().equals("JP")){
                    AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Review Share Button Tapped");
                }
            });

            // Edit shows for the signed-in author or for an admin. With no review user, the
            // layout's own visibility is kept.
            if (review.user != null) {
                if (String.valueOf(review.user.getId()).equals(UserSettings.getUserId()) && !UserSettings.isAnonymousUser()) {
                    editLayout.setVisibility(View.VISIBLE);
                } else {
                    editLayout.setVisibility(UserSettings.isAdmin() ? View.VISIBLE : View.GONE);
                }
            }

            editLayout.setOnClickListener(v -> openEditDialog(review));

            // With likes, opens the list of likers. With none, an anonymous user gets the login
            // snackbar and a signed-in user likes the review from here.
            reviewLikeCountTextView.setOnClickListener(v -> {
                if (review.likeCount > 0) {
                    UserListActivity.openActivity(mContext, String.valueOf(review.id), UserListActivity.UserListTypes.LIKES);
                } else if (UserSettings.isAnonymousUser()) {
                    Utils.INSTANCE.showLoginSnackbar(mContext);
                } else {
                    likeReview();
                    updateReviewLikeCount();
                }
            });
        }

        /**
         * The request has no callbacks, so a failed like still shows as liked with the count
         * raised by one.
         */
        private void likeReview() {
            new ReviewAPI.LikeReview(UserSettings.getUserId(), review).start();
            review.liked = true;
            likeTextView.setText("Liked");
            likeImageView.setImageResource(R.drawable.social_bar_like_on);
            review.likeCount += 1;

            AnalyticsUtils.logReviewLike(review);
        }

        /**
         * Mirror of likeReview: lowers the count by one and shows the unliked state without
         * waiting for the request.
         */
        private void unlikeReview() {
            new ReviewAPI.UnlikeReview(UserSettings.getUserId(), review).start();
            review.liked = false;
            likeTextView.setText("Like");
            likeImageView.setImageResource(R.drawable.social_bar_like);
            review.likeCount -= 1;

            AnalyticsUtils.logReviewUnlike(review);
        }

        /**
         * StringUtils builds the text from the liked flag and the count.
         */
        private void updateReviewLikeCount() {
            String likedString = StringUtils.formattedLikedReview(review.liked, review.likeCount);
            reviewLikeCountTextView.setText(likedString);
        }
    }

    public void pushCancelButton(View view) {
        hideEditingHeader();
    }

    /**
     * Leaves edit mode: hides the edit header, shows Post again, empties the box, clears
     * isEditingReply and restores the default hint.
     */
    public void hideEditingHeader() {
        editingCommentLayout.setVisibility(View.GONE);
        mPostButton.setVisibility(View.VISIBLE);
        mCommentEditText.setText("");
        mCommentEditText.clearFocus();
        isEditingReply = false;
        mCommentEditText.setHint("Leave comment...");
        Utils.INSTANCE.hideKeyboard(ReviewDetailsActivity.this);
    }

    /**
     * Blank text gets a toast. Otherwise it refreshes the mentions still in the text, turns them
     * into a JSON array and hands the edit to the reply or comment popup helper, which reports
     * back through the successEdit or failedEdit callbacks.
     */
    public void pushSaveButton(View view) {
        String content = mCommentEditText.getText().toString().trim();
        if (content.length() == 0) {
            Utils.INSTANCE.showToastWithStatus("Comment should not be empty");
        } else {
            Timber.d("Start edit");
            MentionUtils.updateCurrentlyMentionUser(mCommentEditText, shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans);
            JSONArray mentionsJson = new JSONArray();
            for (int i = 0; i < currentlyMentionUsers.size(); i++) {
                mentionsJson.put(currentlyMentionUsers.get(i).getJSONObject());
            }
            String mentions = mentionsJson.toString();
            // Stays disabled until one of those callbacks enables it again, so a second tap cannot
            // send the edit twice.
            mSaveButton.setEnabled(false);
            if (isEditingReply) {
                ReplyCommentPopupOptions popup = new ReplyCommentPopupOptions(view.getContext(), view);
                popup.startEdit(content, mentions, editingComment, editingIndex, editingReplyIndex, mReview, this);
            } else {
                CommentPopupOptions popup = new CommentPopupOptions(view.getContext(), view);
                popup.startEdit(content, mentions, editingComment, editingIndex, mReview, this);
            }
        }
    }


    public void pushCancelReplyButton(View view) {
        hideReplyingHeader();
    }

    /**
     * Leaves reply mode: hides the reply header, shows Post, empties the box, restores the hint
     * and clears isReplying.
     */
    private void hideReplyingHeader() {
        replyingCommentLayout.setVisibility(View.GONE);
        mPostButton.setVisibility(View.VISIBLE);
        mCommentEditText.setText("");
        mCommentEditText.clearFocus();
        mCommentEditText.setHint("Leave comment...");
        isReplying = false;
        Utils.INSTANCE.hideKeyboard(ReviewDetailsActivity.this);
    }

    /**
     * Blank text sends nothing. Post stays disabled until the request ends, so one tap sends one
     * comment.
     */
    public void pushPostButton(View view) {
        Timber.d("Start posting comment");
        Utils.INSTANCE.hideKeyboard(ReviewDetailsActivity.this);
        String commentString = mCommentEditText.getText().toString().trim();
        if (commentString.length() > 0) {
            submitComment(commentString);
            mPostButton.setEnabled(false);
            AnalyticsUtils.logReviewCommentPosted(mReview);
        }
    }

    /**
     * Resets gained points first, then serialises the mentions still in the text. A reply goes out
     * with reply_to_comment_id, and a top-level comment with review_id.
     */
    private void submitComment(String commentString) {

        UserSettings.resetPointsGained();
        MentionUtils.updateCurrentlyMentionUser(mCommentEditText, shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans);
        String mentions = MentionUtils.mentionsToString(currentlyMentionUsers);
        mCommentEditText.clearFocus();

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", UserSettings.getUserId());
        // Captured now so the answer attaches the reply to the comment chosen at send time, even
        // if reply mode changes before the response.
        final Comment replyTarget = isReplying ? replyingComment : null;
        if (isReplying) {
            params.put("reply_to_comment_id", String.valueOf(replyingComment.id));
        } else {
            params.put("review_id", String.valueOf(mReview.id));
        }
        params.put("comment_text", commentString);
        params.put("mentions", mentions);

        new ReviewAPI.AddComment(
                params, mReview,
                response -> {
                    Timber.d("Success submit comment: " + response);

                    // A level-up opens the celebration screen and resets the flag. Otherwise the
                    // share prompt opens.
                    JSONObject userPointResponse = response.optJSONObject("user_points");
                    UserPoint userPoint = new UserPoint(userPointResponse);
                    if (!mShowCelebration) {
                        mShowCelebration = userPoint.isLevelUp();
                    }

                    if (!mShowCelebration) {
                        ShareReviewActivity.Companion.openActivity(ReviewDetailsActivity.this, String.valueOf(mReview.id), "comment");
                    } else {
                        CelebrationActivity.Companion.openActivity(this);
                        mShowCelebration = false;
                    }

                    JSONObject commentResponse = response.optJSONObject("comment");
                    if (commentResponse != null) {
                        Comment comment = new Comment(commentResponse);
                        // A reply joins its parent's replies. A top-level comment goes to the end
                        // of mComments and the list scrolls to it.
                        if (replyTarget != null) {
                            replyTarget.replyComments.add(comment);
                        } else {
                            mComments.add(comment);
                            mListView.smoothScrollToPosition(mAdapter.getCount());
                        }

                        // Counts replies as well as top-level comments.
                        mTotalComments++;
                        updateCommentCount();

                        // Clears the box and all mention state so the next comment starts fresh,
                        // then leaves reply mode.
                        mCommentEditText.setText("");
                        currentlyMentionUsers.clear();
                        mentionedSpans.clear();
                        mentionedUsers.clear();
                        mAdapter.notifyDataSetChanged();

                        // Hide header.
                        hideReplyingHeader();
                    }

                    // Post comes back whether or not the answer held a comment.
                    mPostButton.setEnabled(true);
                },

                error -> {
                    // The text is kept for another try, with focus back and the cursor placed at
                    // the trimmed text's length.
                    Utils.INSTANCE.showToastWithStatus("Error posting comment.");
                    mCommentEditText.requestFocus();
                    mCommentEditText.setSelection(commentString.length());
                    mPostButton.setEnabled(commentString.length() > 0);
                }
        ).start();

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Refuses a mention that would take the text past 1000 characters: 990 characters plus a
     * 15-character name gives 1005, so only a toast appears. Otherwise it inserts the mention,
     * records it and refreshes the current mentions, then empties and hides the suggestions.
     */
    @Override
    public void didSelectMentionItemAtIndex(UserMention suggestion) {
        int currentSize = mCommentEditText.getText().length();

        if (currentSize + suggestion.getName().length() > 1000) {
            Utils.INSTANCE.showToastWithStatus("Exceed the max length allowed: 1000 characters");
        } else {
            mCommentEditText.insertMention(suggestion);
            MentionUtils.addMentionedUsers(mCommentEditText, suggestion, mentionedUsers);

            MentionUtils.updateCurrentlyMentionUser(mCommentEditText, shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans);

            mMentionListView.swapAdapter(new MentionListAdapter(ReviewDetailsActivity.this, new ArrayList<>(), ReviewDetailsActivity.this), true);
            displaySuggestions(false);
            suggestions.clear();
            mCommentEditText.requestFocus();
        }
    }


    /**
     * Index into mComments. It toggles the like at once and fires the request without waiting for
     * it. Anonymous users get the login snackbar.
     */
    @Override
    public void didPushLikeButtonAtIndex(int index) {
        if (!UserSettings.isAnonymousUser()) {
            Comment comment = mComments.get(index);
            if (comment.liked) {
                HashMap<String, String> params = new HashMap<>();
                new ReviewAPI.UnlikeComment(params, comment).start();
                comment.liked = false;
                comment.likeCount--;

                AnalyticsUtils.logReviewCommentUnliked(comment);

            } else {
                HashMap<String, String> params = new HashMap<>();
                new ReviewAPI.LikeComment(params, comment).start();

                comment.liked = true;
                comment.likeCount++;

                AnalyticsUtils.logReviewCommentLiked(comment);
            }

            mAdapter.notifyDataSetChanged();
        } else {
            Utils.INSTANCE.showLoginSnackbar(this);
        }
    }

    /**
     * Leaves reply and edit modes first, then loads the comment into the box. With mentions, the
     * text is rebuilt with mention spans and the current mentions are recomputed with no leading
     * spaces. Without them it goes in as plain text. The edit header takes Post's place.
     */
    @Override
    public void editingCommentAtIndex(int editingIndex) {
        hideReplyingHeader();
        hideEditingHeader();

        this.editingIndex = editingIndex;
        editingComment = mComments.get(editingIndex);

        // Copies the comment's own list, so mention edits do not touch that list directly.
        mentionedUsers = new ArrayList<>(editingComment.mentionedUsers);

        mCommentEditText.requestFocus();

        if (mentionedUsers.size() != 0) {
            MentionUtils.insertMentionedTextToMentionsEditText(editingComment.commentText, mentionedUsers, mCommentEditText);

            shiftSoFar = 0;
            MentionUtils.updateCurrentlyMentionUser(mCommentEditText, shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans);
        } else {
            mCommentEditText.setText(editingComment.commentText);
        }

        mCommentEditText.setSelection(mCommentEditText.getText().length());
        Utils.INSTANCE.showKeyboard(ReviewDetailsActivity.this);

        mPostButton.setVisibility(View.GONE);
        editingCommentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void successEditCommentAtIndex(int index, Comment comment) {
        // The comment's list is replaced before the clear below, so the clear never empties the
        // comment's new list.
        mComments.get(index).commentText = comment.commentText;
        mComments.get(index).mentionedUsers = comment.mentionedUsers;
        mAdapter.notifyDataSetChanged();

        hideEditingHeader();

        currentlyMentionUsers.clear();
        mentionedSpans.clear();
        mentionedUsers.clear();

        mSaveButton.setEnabled(true);
    }

    /**
     * Only re-enables Save, so the edit header and the text stay for another try.
     */
    @Override
    public void failedEditCommentAtIndex(int index) {
        mSaveButton.setEnabled(true);
    }

    /**
     * Removes the comment by its index in mComments and lowers the total by exactly one.
     */
    @Override
    public void successDeleteCommentAtIndex(int index) {
        mComments.remove(index);
        mTotalComments--;
        updateCommentCount();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Same optimistic toggle as for comments, on a reply found by its parent's index and its own
     * index. No analytics event is logged here.
     */
    @Override
    public void didPushReplyCommentLikeButtonAtIndex(int commentIndex, int replyIndex) {
        if (!UserSettings.isAnonymousUser()) {
            Comment comment = mComments.get(commentIndex).replyComments.get(replyIndex);
            if (comment.liked) {
                HashMap<String, String> params = new HashMap<>();
                new ReviewAPI.UnlikeComment(params, comment).start();
                comment.liked = false;
                comment.likeCount--;
            } else {
                HashMap<String, String> params = new HashMap<>();
                new ReviewAPI.LikeComment(params, comment).start();
                comment.liked = true;
                comment.likeCount++;
            }

            mAdapter.notifyDataSetChanged();
        } else {
            Utils.INSTANCE.showLoginSnackbar(this);
        }
    }

    @Override
    public void successDeleteReplyCommentAtIndex(int commentIndex, int replyIndex) {
        Comment comment = mComments.get(commentIndex);
        Comment replyComment = comment.replyComments.get(replyIndex);
        // Removes the reply by object rather than by index. The total drops and the header count
        // is refreshed.
        comment.replyComments.remove(replyComment);
        mTotalComments--;
        updateCommentCount();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Same as editing a comment, but it records the reply index and sets the reply hint.
     */
    @Override
    public void editingReplyCommentAtIndex(int commentIndex, int replyIndex) {
        hideReplyingHeader();
        hideEditingHeader();

        Comment comment = mComments.get(commentIndex);
        this.editingIndex = commentIndex;
        this.editingReplyIndex = replyIndex;
        // Has to follow the hide calls, because hideEditingHeader sets isEditingReply back to
        // false.
        isEditingReply = true;
        editingComment = comment.replyComments.get(replyIndex);

        mentionedUsers = new ArrayList<>(editingComment.mentionedUsers);

        mCommentEditText.requestFocus();

        if (mentionedUsers.size() != 0) {
            MentionUtils.insertMentionedTextToMentionsEditText(editingComment.commentText, mentionedUsers, mCommentEditText);

            shiftSoFar = 0;
            MentionUtils.updateCurrentlyMentionUser(mCommentEditText, shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans);
        } else {
            mCommentEditText.setText(editingComment.commentText);
        }

        mCommentEditText.setSelection(mCommentEditText.getText().length());
        Utils.INSTANCE.showKeyboard(ReviewDetailsActivity.this);

        mPostButton.setVisibility(View.GONE);
        editingCommentLayout.setVisibility(View.VISIBLE);
        mCommentEditText.setHint("Reply comment...");
    }

    /**
     * Updates the reply's text and mentions in place, leaves edit mode, clears the mention state
     * and re-enables Save.
     */
    @Override
    public void successEditReplyCommentAtIndex(int commentIndex, int replyIndex, Comment comment) {
        mComments.get(commentIndex).replyComments.get(replyIndex).commentText = comment.commentText;
        mComments.get(commentIndex).replyComments.get(replyIndex).mentionedUsers = comment.mentionedUsers;
        mAdapter.notifyDataSetChanged();

        hideEditingHeader();

        currentlyMentionUsers.clear();
        mentionedSpans.clear();
        mentionedUsers.clear();

        mSaveButton.setEnabled(true);
    }

    /**
     * Only re-enables Save, keeping the edit open for another try.
     */
    @Override
    public void failedEditReplyCommentAtIndex(int commentIndex, int replyIndex) {
        mSaveButton.setEnabled(true);
    }

    /**
     * A reply to a reply goes into the top-level comment's thread. The box is prefilled with a
     * mention of the reply's author and the header shows "Replying to" that name.
     */
    @Override
    public void replyingReplyCommentAtIndex(int commentIndex, int replyIndex) {
        hideReplyingHeader();
        hideEditingHeader();

        replyingComment = mComments.get(commentIndex);
        Comment comment = replyingComment.replyComments.get(replyIndex);

        Utils.INSTANCE.showKeyboard(ReviewDetailsActivity.this);
        replyingCommentLayout.setVisibility(View.VISIBLE);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String mentioningText = comment.userDisplayName;
        ssb.append("Replying to ").append(mentioningText);
        int colour = getResources().getColor(R.color.text_black);
        // Colours only the name. In "Replying to Ann", 15 characters long, the span covers 12 to
        // 15.
        ssb.setSpan(new ForegroundColorSpan(colour), ssb.length() - mentioningText.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        replyingTitle.setText(ssb, TextView.BufferType.SPANNABLE);

        try {
            JSONObject userJson = new JSONObject();
            userJson.put("mention_text", comment.userDisplayName);
            userJson.put("id", comment.userId);
            JSONObject rangeJsonObject = new JSONObject();
            userJson.put("start", 0);
            userJson.put("end", comment.userDisplayName.length() - 1);
            userJson.put("range", rangeJsonObject);

            // Builds the author mention from a JSON object with the display name, the user id and
            // start and end values.
            UserMention userMention = new UserMention(userJson);
            // Starts a fresh mention list holding just the reply's author.
            mentionedUsers = new ArrayList<>();
            mentionedUsers.add(userMention);

            MentionUtils.insertMentionedTextToMentionsEditText(comment.userDisplayName, mentionedUsers, mCommentEditText);

            shiftSoFar = 0;
            MentionUtils.updateCurrentlyMentionUser(mCommentEditText, shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans);

        } catch (JSONException e) {
            Timber.d(e.getMessage());
        }

        mCommentEditText.requestFocus();
        mCommentEditText.setHint("Reply comment...");
        // Set last because hideReplyingHeader at the top of this method cleared it.
        isReplying = true;
    }
}
