/*
 * Shows the comments of one photo in a list with a load-more header, and lets the user post
 * comments and replies, edit or delete them, like them and mention other users. Comment pages come
 * from PhotoAPI into mComments, which CommentAdapter renders; the adapter reports taps back
 * through the CommentListener and ReplyCommentListener callbacks, which change mComments in place
 * and refresh the adapter. One MentionsEditText serves posting, replying and editing: isReplying
 * decides where Post sends its text, and isEditingReply with the editing indexes decides which
 * comment Save changes. Mention suggestions are debounced for 400 ms, built from users seen in
 * loaded comments plus a UserAPI search, and shown in a RecyclerView at most three rows tall. On
 * close or back the activity hands commentCount and photoId back to its caller.
 */
package com.renronix.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.renronix.R
import com.renronix.adapters.CommentAdapter
import com.renronix.adapters.MentionListAdapter
import com.renronix.listeners.CommentListener
import com.renronix.listeners.MentionListener
import com.renronix.listeners.ReplyCommentListener
import com.renronix.models.Comment
import com.renronix.models.User
import com.renronix.models.UserMention
import com.renronix.models.UserPoint
import com.renronix.networking.PhotoAPI
import com.renronix.networking.UserAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.MentionUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.CommentPopupOptions
import com.renronix.widgets.ReplyCommentPopupOptions
import com.linkedin.android.spyglass.mentions.MentionSpan
import com.linkedin.android.spyglass.suggestions.SuggestionsResult
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.linkedin.android.spyglass.ui.MentionsEditText

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class CommentListActivity : Activity(), CommentListener, ReplyCommentListener, MentionListener, QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager{

    /**
     * Older pages end up at the top because fetchComment inserts at index 0, while newly posted
     * comments are appended at the end. Adapter callbacks index straight into this list, so they
     * rely on it not having shifted since the row was drawn.
     */
    private val mComments = ArrayList<Comment>()
    /**
     * Local pool for mention suggestions: comment authors, kept once per id and never the
     * signed-in user, plus the profile user loaded by fetchUserData.
     */
    private val mUsersFromComment = ArrayList<User>()
    private var mAdapter: CommentAdapter? = null
    private var shopId = 0
    private var photoId = 0
    private var userId = 0
    private var mTotalComments = 0
    /**
     * Last page that actually returned comments; starts at 1 because onCreate loads page 1.
     */
    private var mCurrentPage = 1
    /**
     * For a top-level edit this is the index in mComments; for a reply edit it is the parent's
     * index, and editingReplyIndex picks the reply inside it.
     */
    private var editingIndex = 0
    private var editingComment: Comment? = null
    /**
     * Parent comment a new post is sent as a reply to; submitComment reads it only while
     * isReplying is true.
     */
    private var replyingComment: Comment? = null
    private var isEditingReply = false
    private var editingReplyIndex = 0
    private var isReplying = false
    /**
     * Count handed back to the caller: set from total_items on each non-empty page, raised when a
     * post is sent, lowered when a post fails or a top-level comment is deleted.
     */
    private var commentCount = 0
    private var showCelebration = false
    private var shopName: String? = null
    private var mLoadMoreTextView: TextView? = null
    /**
     * fetchUsers compares a search response's list against this field by identity, so assigning a
     * new list here, as onQueryReceived does, marks older searches as stale.
     */
    private var suggestions = ArrayList<UserMention>()
    /**
     * mentionedUsers holds every mention inserted or loaded for the text being composed;
     * MentionUtils.updateCurrentlyMentionUser rebuilds currentlyMentionUsers and mentionedSpans
     * from it and the edit text, and currentlyMentionUsers is what gets sent.
     */
    private var mentionedUsers = ArrayList<UserMention>()
    private val currentlyMentionUsers = ArrayList<UserMention>()
    /**
     * Cursor offsets before and after each text change; their difference is used to detect a
     * paste.
     */
    private var cursorPositionBefore = 0
    private var cursorCurrentPosition = 0
    private val mentionedSpans = ArrayList<MentionSpan>()
    /**
     * Number of leading spaces in the edit text, for example 2 for "  hi"; handed to MentionUtils
     * whenever mention positions are rebuilt.
     */
    private var shiftSoFar = 0
    private var adapter: MentionListAdapter? = null
    /**
     * Debounce timer for mention queries; only the latest is kept so the next query can cancel it.
     */
    private var countDownTimer: CountDownTimer? = null

    companion object {
        /**
         * Sole suggestion bucket name, returned from onQueryReceived and passed with every
         * suggestion result.
         */
        private const val BUCKET = "users"
        const val REQUEST_COMMENT_COUNT = 10
        /**
         * Sent as the result code in place of RESULT_OK, so a caller must test for this value
         * before reading comment_count.
         */
        const val RESULT_COMMENT_COUNT  = 20

        /**
         * Starts the screen without a result callback, so the updated comment count is not
         * delivered anywhere.
         */
        fun openActivity(context: Context, photoId: Int, shopId: Int, shopName: String, userId: Int) {
            val intent = Intent(context, CommentListActivity::class.java)

            intent.putExtra("photo_id", photoId)
            intent.putExtra("shop_id", shopId)
            intent.putExtra("user_id", userId)
            intent.putExtra("shop_name", shopName)
            context.startActivity(intent)
        }

        /**
         * Same extras as openActivity, but the caller later receives comment_count and photo_id
         * with result code RESULT_COMMENT_COUNT.
         */
        fun openActivityForResult(activity: Activity, photoId: Int, shopId: Int, shopName: String, userId: Int) {
            val intent = Intent(activity, CommentListActivity::class.java)

            intent.putExtra("photo_id", photoId)
            intent.putExtra("shop_id", shopId)
            intent.putExtra("user_id", userId)
            intent.putExtra("shop_name", shopName)
            activity.startActivityForResult(intent, REQUEST_COMMENT_COUNT)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_list)

        shopId = intent.getIntExtra("shop_id", 0)
        photoId = intent.getIntExtra("photo_id", 0)
        userId = intent.getIntExtra("user_id", 0)
        shopName = intent.getStringExtra("shop_name")

        // With both ids missing, onCreate stops here: no adapter, listeners or requests are set
        // up, and only the inflated layout shows.
        if ((photoId == 0) && (shopId == 0)) {
            Utils.showToastWithStatus("Error getting comments")
            return
        }

        val emptyTextView = findViewById<TextView>(R.id.mEmptyTextView)
        emptyTextView.text = "No comment yet for this photo"
        val loadMoreHeader = layoutInflater.inflate(R.layout.header_load_more, null)
        mLoadMoreTextView = loadMoreHeader.findViewById(R.id.text_load_more)

        mLoadMoreTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                pushLoadMore()
            }
        })

        // The load-more header takes list position 0, so comment rows start at position 1.
        findViewById<ListView>(R.id.listView).addHeaderView(loadMoreHeader)

        mAdapter = CommentAdapter(this, mComments, this)
        mAdapter?.setReplyListener(this)

        mAdapter?.setCommentType(2)
        findViewById<ListView>(R.id.listView).adapter = mAdapter

        findViewById<RecyclerView>(R.id.mentionList).layoutManager = GridLayoutManager(this, 1)

        // Starts empty; each suggestion result swaps a fresh MentionListAdapter in.
        adapter = MentionListAdapter(this, arrayListOf<UserMention>(), this)
        findViewById<RecyclerView>(R.id.mentionList).adapter = adapter
        findViewById<RelativeLayout>(R.id.editingCommentHeader).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.replyingCommentLayout).visibility = View.GONE

        // mentions
        MentionUtils.setUpMentionsEditText(findViewById<MentionsEditText>(R.id.editComment))
        findViewById<MentionsEditText>(R.id.editComment).setQueryTokenReceiver(this)
        findViewById<MentionsEditText>(R.id.editComment).setSuggestionsVisibilityManager(this)

        findViewById<MentionsEditText>(R.id.editComment).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Read before the edit is applied, so it is the cursor position the change started
                // from.
                cursorPositionBefore = findViewById<MentionsEditText>(R.id.editComment).selectionStart
            }

            override fun afterTextChanged(editable: Editable) { }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

                val stringValue = charSequence.toString()
                // Trimming with it <= ' ' also drops control characters, so text made only of
                // spaces or newlines keeps Post disabled.
                val length = stringValue.trim { it <= ' ' }.length
                val hasText = if (length > 0) true else false
                findViewById<ImageView>(R.id.postButton).isEnabled = hasText
                cursorCurrentPosition =  findViewById<MentionsEditText>(R.id.editComment).selectionStart

                // Recounted from scratch on every change; only ' ' counts, and the first other
                // character stops the count.
                shiftSoFar = 0
                val editTextValue = findViewById<MentionsEditText>(R.id.editComment).text.toString()
                for(ch: Char in editTextValue.toCharArray()) {
                    if (ch == ' ') shiftSoFar += 1 else break
                }


                // A jump of more than one character is treated as a paste: cursor 4 before and 10
                // after passes the six characters from 4 to 10 to MentionUtils. Typing one
                // character moves the cursor by exactly 1 and deleting gives a negative
                // difference, so neither goes down this path.
                if (cursorCurrentPosition - cursorPositionBefore > 1) {
                    val pastedText = findViewById<MentionsEditText>(R.id.editComment).text.subSequence(cursorPositionBefore, cursorCurrentPosition).toString()
                    MentionUtils.updateEditTextAfterUserPaste(findViewById<MentionsEditText>(R.id.editComment), cursorPositionBefore, cursorCurrentPosition, pastedText)
                }
            }
        })

        findViewById<MentionsEditText>(R.id.editComment).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // Anonymous users cannot type: focusing the box shows the login prompt and drops
                // focus again.
                if (hasFocus && UserSettings.isAnonymousUser()) {
                    Utils.showLoginSnackbar(this@CommentListActivity)
                    findViewById<MentionsEditText>(R.id.editComment).clearFocus()
                }
            }
        }

        findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.VISIBLE
        // The profile user joins the mention pool only when it is not the signed-in user; both ids
        // are compared as strings.
        if (UserSettings.getUserId() != userId.toString()) {
            fetchUserData()
        }
        fetchComment(1)
        initClickListener()
    }

    override fun onPause() {
        super.onPause()

        //Disable animation
        overridePendingTransition(0,0)
    }

    private fun initClickListener() {
        findViewById<ImageView>(R.id.imageClose).setOnClickListener {
            pushCloseButton()
        }

        findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            pushCancelButton(it)
        }

        findViewById<TextView>(R.id.replyingCancel).setOnClickListener {
            pushCancelReplyButton(it)
        }

        findViewById<TextView>(R.id.saveButton).setOnClickListener {
            pushSaveButton(it)
        }

        findViewById<ImageView>(R.id.postButton).setOnClickListener {
            pushPostButton(it)
        }
    }

    private fun fetchUserData() {
        UserAPI.Show(userId.toString(), Response.Listener {
            // A null body is skipped and errors are dropped, so the pool just lacks this user.
            if (it != null) {
                val user = User(it)
                mUsersFromComment.add(user)
            }
        }, Response.ErrorListener { }).start()
    }

    private fun fetchComment(page: Int) {
        Timber.d("Start fetching comment")
        // The page is recorded once it returns comments, and the next load more asks for this
        // page plus one.
        PhotoAPI.GetComments(photoId,
                UserSettings.getUserId(),
                false,
                page,
                Response.Listener {
                    val hasNextPage = it.optBoolean("has_next_page", false)
                    val comments = it.optJSONArray("comments")
                    if (comments != null && comments.length() > 0) {
                        var len = comments.length()
                        for(i in 0 until len) {
                            // Each new comment goes to index 0, so a response listing A, B, C
                            // becomes C, B, A above what was already loaded. Comments that
                            // Utils.isCommentExists finds in the list already are skipped, author
                            // included.
                            val comment = Comment(comments.optJSONObject(i))
                            if (!Utils.isCommentExists(comment, mComments)) {
                                mComments.add(0, comment)

                                // The author is added once per id and never when it is the
                                // signed-in user.
                                var isUserExists = false
                                for(user in mUsersFromComment) {
                                    if (comment.user.id == user.id) {
                                        isUserExists = true
                                    }
                                }

                                if (!isUserExists && UserSettings.getUserId() != comment.user.id.toString()) {
                                    mUsersFromComment.add(comment.user)
                                }
                            }
                        }

                        commentCount = it.optInt("total_items", 0)
                        mAdapter?.notifyDataSetChanged()
                        mCurrentPage = page
                    }
                    // Runs for every successful response, even an empty page, so Load more is
                    // always usable again after a reply.
                    mLoadMoreTextView?.isEnabled = true
                    updateEmptyView()
                    // has_next_page defaults to false, so a response lacking it hides Load more
                    // for good.
                    mLoadMoreTextView?.setVisibility( if (!hasNextPage) View.GONE else View.VISIBLE)
                    findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
                },
                Response.ErrorListener {
                    // mCurrentPage is left alone on failure, so the next tap asks for the same
                    // page again.
                    findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
                    mLoadMoreTextView?.isEnabled = true
                }).start()
    }

    private fun pushLoadMore() {
        // Load more is disabled until the request comes back. That prevents the same next page
        // from being requested twice.
        mLoadMoreTextView?.isEnabled = false
        fetchComment(mCurrentPage + 1)
    }

    private fun updateEmptyView() {
        val mEmptyLayout = findViewById<LinearLayout>(R.id.mEmptyLayout)
        mEmptyLayout.visibility = if (mComments.size > 0) View.GONE else View.VISIBLE
    }

    /**
     * Gives the same result as onBackPressed, so either way out reports the current count.
     */
    private fun pushCloseButton() {
        val intent = Intent()
        intent.putExtra("comment_count", commentCount)
        intent.putExtra("photo_id", photoId)
        setResult(RESULT_COMMENT_COUNT,intent);
        finish()
    }

    /**
     * Back is consumed here and routed to onBackPressed, so the count result is set before
     * finishing.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mAdapter?.notifyDataSetChanged()
            onBackPressed()
            return true
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    private fun pushCancelButton(v: View) {
        hideEditingHeader()
    }

    /**
     * Leaves isEditingReply, the hint and the mention lists untouched; callers finishing an edit
     * clear the mention lists themselves.
     */
    private fun hideEditingHeader() {
        findViewById<RelativeLayout>(R.id.editingCommentHeader).visibility = View.GONE
        findViewById<ImageView>(R.id.postButton).visibility = View.VISIBLE
        findViewById<MentionsEditText>(R.id.editComment).setText("")
        findViewById<MentionsEditText>(R.id.editComment).clearFocus()
        Utils.hideKeyboard(this)
    }

    private fun pushCancelReplyButton(v: View) {
        hideReplyingHeader()
    }

    /**
     * Besides hiding the header, this drops reply mode and restores the default hint, so the next
     * Post goes to the photo itself.
     */
    private fun hideReplyingHeader() {
        findViewById<RelativeLayout>(R.id.replyingCommentLayout).visibility = View.GONE
        findViewById<ImageView>(R.id.postButton).visibility = View.VISIBLE
        findViewById<MentionsEditText>(R.id.editComment).setText("")
        findViewById<MentionsEditText>(R.id.editComment).clearFocus()
        findViewById<MentionsEditText>(R.id.editComment).hint = "Leave comment..."
        isReplying = false
        Utils.hideKeyboard(this)
    }

    private fun pushSaveButton(v: View) {
        val sequence = findViewById<MentionsEditText>(R.id.editComment).text.toString()
        val commentText = sequence.trim { it <= ' ' }

        if (commentText.isEmpty()) {
            Utils.showToastWithStatus("Comment should not be empty")
            return
        }

        Timber.d("Start edit")
        // Rebuilds currentlyMentionUsers from the spans still in the text, so mentions the user
        // deleted while editing are not sent.
        MentionUtils.updateCurrentlyMentionUser(findViewById<MentionsEditText>(R.id.editComment), shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans)
        val mentionsJSONArray = JSONArray()
        for (i in 0 until currentlyMentionUsers.size) {
            mentionsJSONArray.put(currentlyMentionUsers[i].jsonObject)
        }

        val mentions = mentionsJSONArray.toString()
        // Save stays disabled until one of the edit success or failure callbacks below turns it
        // back on, which blocks a second save of the same edit.
        findViewById<TextView>(R.id.saveButton).isEnabled = false

        // isEditingReply is set by editingReplyCommentAtIndex and cleared by
        // editingCommentAtIndex, so it reflects whichever edit was opened last.
        if (isEditingReply) {
            ReplyCommentPopupOptions(v.context, v).startEdit(commentText, mentions, editingComment, editingIndex, editingReplyIndex, this)
        } else {
            CommentPopupOptions(v.context, v).startEdit(commentText, mentions, editingComment, editingIndex, this)
        }
    }

    private fun pushPostButton(v: View) {
        Utils.hideKeyboard(this)
        val sequence = findViewById<MentionsEditText>(R.id.editComment).text.toString()
        val editableText = sequence.trim { it <= ' ' }

        // commentCount is raised before the server answers; the error listener in submitComment
        // lowers it again.
        if (editableText.length > 0) {
            submitComment(editableText)
            findViewById<ImageView>(R.id.postButton).isEnabled = false
            commentCount++
        }
    }

    private fun submitComment(commentText: String) {
        // Points gained is reset here and read again in the success handler for the earned-points
        // message.
        UserSettings.resetPointsGained()
        MentionUtils.updateCurrentlyMentionUser(findViewById<MentionsEditText>(R.id.editComment), shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans)
        val mentionsString = MentionUtils.mentionsToString(currentlyMentionUsers)
        // The box is emptied right away; on failure only the trimmed plain text is put back,
        // without mention spans.
        findViewById<MentionsEditText>(R.id.editComment).text.clear()
        findViewById<MentionsEditText>(R.id.editComment).clearFocus()


        val args = HashMap<String, String>()
        args["user_id"] = UserSettings.getUserId()
        // Captured before the request so the reply lands under the comment chosen at send time,
        // even if reply mode changes while the request runs.
        val replyTarget = if (isReplying) replyingComment else null
        // A post carries either reply_to_comment_id or shop_photo_id, never both.
        if (isReplying) {
            args["reply_to_comment_id"] = replyingComment?.id.toString()
        } else {
            args["shop_photo_id"] = photoId.toString()
        }
        args["comment_text"] = commentText
        args["mentions"] = mentionsString


        PhotoAPI.AddComment(args, object: Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                val userPoint = UserPoint(response.optJSONObject("user_points"))

                // Because the flag is reset right after the celebration opens, this amounts to
                // checking isLevelUp on each response: a level-up opens CelebrationActivity
                // instead of the points message.
                if (!showCelebration) {
                    showCelebration = userPoint.isLevelUp()
                }

                if (!showCelebration) {
                    Utils.showPointsEarnedView(this@CommentListActivity,
                            Integer.valueOf(UserSettings.getPointsGained()),
                            "Success submitting comment!")
                } else {
                    CelebrationActivity.openActivity(this@CommentListActivity)
                    showCelebration = false
                }

                val commentJson = response.optJSONObject("comment")
                if (commentJson != null) {
                    val comment = Comment(commentJson)

                    // Replies are added to the parent's replyComments, not to mComments, so the
                    // top-level list keeps its size.
                    if (replyTarget != null) {
                        replyTarget.replyComments.add(comment)
                    } else {
                        mComments.add(comment)
                        mAdapter?.let {
                            // With the header at position 0, the adapter count equals the list
                            // position of the last comment: with 5 comments, the newest sits at
                            // position 5.
                            findViewById<ListView>(R.id.listView).smoothScrollToPosition(it.getCount())
                        }
                    }

                    mTotalComments += 1
                    findViewById<MentionsEditText>(R.id.editComment).text.clear()
                    findViewById<MentionsEditText>(R.id.editComment).setText("")
                    currentlyMentionUsers.clear()
                    mentionedSpans.clear()
                    mentionedUsers.clear()
                    findViewById<MentionsEditText>(R.id.editComment).clearFocus()
                    mAdapter?.notifyDataSetChanged()
                    // Called for top-level posts too; it also clears reply mode and resets the
                    // hint.
                    hideReplyingHeader()
                    AnalyticsUtils.logPhotoCommentPosted(shopId, photoId, commentText)
                }

                // Post is enabled again even when the response has no comment object.
                findViewById<ImageView>(R.id.postButton).isEnabled = true
                updateEmptyView()
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                // Restores the text and focus so the user can retry; the button is enabled only if
                // that text is non-empty.
                findViewById<MentionsEditText>(R.id.editComment).setText(commentText)
                findViewById<MentionsEditText>(R.id.editComment).requestFocus()
                findViewById<ImageView>(R.id.postButton).isEnabled = commentText.length > 0
                commentCount--
            }
        }).start()
    }

    private fun likeComment(commentId: Int) {
        val args = HashMap<String, String>()
        args["user_id"] = UserSettings.getUserId()
        args["comment_id"] = commentId.toString()

        // Both listeners are empty; callers change liked and likeCount locally without waiting for
        // this request.
        PhotoAPI.LikeComment(args, Response.Listener {}, Response.ErrorListener {}).start()
    }

    private fun unlikeComment(commentId: Int) {
        val args = HashMap<String, String>()
        args["user_id"] = UserSettings.getUserId()
        args["comment_id"] = commentId.toString()

        PhotoAPI.UnlikeComment(args, Response.Listener {}, Response.ErrorListener {}).start()
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("comment_count", commentCount)
        intent.putExtra("photo_id", photoId)
        setResult(RESULT_COMMENT_COUNT,intent);
        finish()
    }

    /// Mention Listener
    override fun didSelectMentionItemAtIndex(userMention: UserMention) {
        // Rejects a mention that would push the text past 1000 characters: 990 characters plus a
        // 12-character name gives 1002 and is refused.
        if (findViewById<MentionsEditText>(R.id.editComment).text.length + userMention.name.length > 1000) {
            Utils.showToastWithStatus("Exceed the max length allowed: 1000 characters")
            return
        }
        findViewById<MentionsEditText>(R.id.editComment).insertMention(userMention)
        // Records the pick and then rebuilds currentlyMentionUsers and mentionedSpans so the new
        // span is counted.
        MentionUtils.addMentionedUsers(findViewById<MentionsEditText>(R.id.editComment), userMention, mentionedUsers)
        MentionUtils.updateCurrentlyMentionUser(findViewById<MentionsEditText>(R.id.editComment), shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans)

        // Swapping in an empty adapter and hiding the list closes the suggestions after a pick.
        findViewById<RecyclerView>(R.id.mentionList).swapAdapter(MentionListAdapter(this, arrayListOf<UserMention>(), this), true)
        displaySuggestions(false)
        suggestions.clear()
        findViewById<MentionsEditText>(R.id.editComment).requestFocus()
    }

    /// SuggestionsResultListener
    override fun onReceiveSuggestionsResult(result: SuggestionsResult, bucket: String) {
        val users = result.getSuggestions()
        adapter = MentionListAdapter(this, result.getSuggestions(), this)
        findViewById<RecyclerView>(R.id.mentionList).swapAdapter(adapter, true)
        var display: Boolean = users != null && users.size > 0
        // The progress bar's height serves as the row height, capping the list at three rows: with
        // a 40-pixel bar, five users give 120 pixels and two users give 80.
        if (users.size > 3) {
            val params = findViewById<RecyclerView>(R.id.mentionList).layoutParams
            params.height = findViewById<ProgressBar>(R.id.progressBar).height * 3
            findViewById<RecyclerView>(R.id.mentionList).layoutParams = params
        } else {
            val params = findViewById<RecyclerView>(R.id.mentionList).layoutParams
            // With no users this sets the height to 0, and display is false, so the list is also
            // hidden.
            params.height = findViewById<ProgressBar>(R.id.progressBar).height * users.size
            findViewById<RecyclerView>(R.id.mentionList).layoutParams = params
        }

        displaySuggestions(display)
    }

    override fun displaySuggestions(display: Boolean) {
        if (display) {
            findViewById<RecyclerView>(R.id.mentionList).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.mentionList).visibility = View.GONE
        }
    }

    override fun isDisplayingSuggestions(): Boolean {
        return findViewById<RecyclerView>(R.id.mentionList).visibility == View.VISIBLE
    }

    /**
     * Called by the edit text for each mention query; the returned list names the buckets whose
     * results will follow, here always just BUCKET.
     */
    override fun onQueryReceived(queryToken: QueryToken): List<String> {
        val buckets = listOf(BUCKET)
        countDownTimer?.cancel()
        // A new empty list is delivered at once, which clears old suggestions and makes any search
        // still running stale.
        suggestions = ArrayList<UserMention>()
        onReceiveSuggestionsResult(SuggestionsResult(queryToken, suggestions), BUCKET)

        // Each query restarts a 400 ms timer and onTick does nothing, so typing "jo" then "joh"
        // within 400 ms searches only for "joh".
        countDownTimer = object : CountDownTimer(400, 100) {
            override fun onFinish() {
                val query = queryToken.getKeywords()
                // Empty keywords produce an empty result instead of a search.
                if (query.length > 0) {
                    fetchUsers(queryToken)
                } else {
                    suggestions.clear()
                    val suggestionsResult = SuggestionsResult(queryToken, suggestions)
                    onReceiveSuggestionsResult(suggestionsResult, BUCKET)
                }
            }

            override fun onTick(millisUntilFinished: Long) { }
        }.start()
        return buckets
    }

    private fun fetchUsers(queryToken: QueryToken) {
        val query = queryToken.getKeywords()
        // Local matches from the comment authors come first; search results are appended after
        // them.
        val filteredUsers = MentionUtils.filterUserByDisplayName(mUsersFromComment, query)
        suggestions = filteredUsers
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        UserAPI.SearchList(query, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                // If another query has replaced suggestions meanwhile, this response belongs to an
                // older query and is dropped.
                if (suggestions !== filteredUsers) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    return
                }
                val searchUsers = response.optJSONArray("users")
                if (searchUsers != null) {
                    val len = searchUsers.length()
                    for (i in 0 until len) {
                        val userJSON = searchUsers.optJSONObject(i)
                        val user = User(userJSON)
                        var isAvailable = false

                        // A search user already in the list, matched by id string, is not added
                        // again.
                        if (suggestions.size != 0) {
                            for (mention in suggestions) {
                                var id = user.id.toString()
                                if (id == mention.id) {
                                    isAvailable = true
                                }
                            }
                        }


                        if (!isAvailable) {
                            suggestions.add(UserMention(user.displayName, user.id.toString(), user.profilePhotoUrl))
                        }
                    }
                }
                val suggestionsResult = SuggestionsResult(queryToken, suggestions);
                onReceiveSuggestionsResult(suggestionsResult, BUCKET);
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }, object : Response.ErrorListener{
            // On failure only the spinner is hidden; the local matches from
            // filterUserByDisplayName are not delivered.
            override fun onErrorResponse(error: VolleyError?) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }).start()
    }

    /// Update Comment
    override fun didPushLikeButtonAtIndex(index: Int) {
        // Anonymous users get the login prompt; otherwise the like state flips locally and the
        // request is sent without waiting for it.
        if (!UserSettings.isAnonymousUser()) {
            val comment = mComments.get(index)

            if (comment.liked) {
                unlikeComment(comment.id)
                comment.liked = false
                comment.likeCount--
                AnalyticsUtils.logPhotoCommentUnliked(comment)
            } else {
                likeComment(comment.id)
                comment.liked = true
                comment.likeCount++
                AnalyticsUtils.logPhotoCommentLiked(comment)
            }

            mAdapter?.notifyDataSetChanged()
        } else {
            Utils.showLoginSnackbar(this)
        }
    }

    /**
     * Only text and mentions are copied into the existing object, so likes and replies held by it
     * stay as they are.
     */
    override fun successEditCommentAtIndex(index: Int, comment: Comment) {
        mComments[index].commentText = comment.commentText
        mComments[index].mentionedUsers = comment.mentionedUsers
        mAdapter?.notifyDataSetChanged()
        hideEditingHeader()
        currentlyMentionUsers.clear()
        mentionedSpans.clear()
        mentionedUsers.clear()
        findViewById<TextView>(R.id.saveButton).isEnabled = true
        AnalyticsUtils.logPhotoCommentEdited(photoId, shopId, shopName)
    }

    override fun failedEditCommentAtIndex(index: Int) {
        findViewById<TextView>(R.id.saveButton).isEnabled = true
    }

    override fun successDeleteCommentAtIndex(index: Int) {
        // The index must still point at the deleted comment, since removal is by position.
        mComments.removeAt(index)
        commentCount--
        mAdapter?.notifyDataSetChanged()
        updateEmptyView()
        AnalyticsUtils.logPhotoCommentDeleted(photoId, shopId, shopName)
    }

    /**
     * Opens top-level edit mode: the comment's text is loaded into the shared box and Save, not
     * Post, becomes the action.
     */
    override fun editingCommentAtIndex(index: Int) {
        editingIndex = index
        isEditingReply = false
        editingComment = mComments.get(index)
        if (editingComment != null) {
            // This is a copy of the comment's list, so later changes through mentionedUsers do not
            // change the comment.
            mentionedUsers = ArrayList(editingComment!!.mentionedUsers)
        }

        findViewById<MentionsEditText>(R.id.editComment).requestFocus()

        // With mentions, MentionUtils rebuilds the text with mention spans and shiftSoFar is set
        // to 0 before positions are recomputed; without them, plain text is enough.
        if (mentionedUsers.size != 0) {
            MentionUtils.insertMentionedTextToMentionsEditText(editingComment?.commentText, mentionedUsers, findViewById<MentionsEditText>(R.id.editComment))
            shiftSoFar = 0
            MentionUtils.updateCurrentlyMentionUser(findViewById<MentionsEditText>(R.id.editComment), shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans)
        } else {
            findViewById<MentionsEditText>(R.id.editComment).setText(editingComment?.commentText)
        }

        // Moves the cursor to the end so typing continues after the loaded text.
        findViewById<MentionsEditText>(R.id.editComment).setSelection(findViewById<MentionsEditText>(R.id.editComment).text.length)
        Utils.showKeyboard(this)
        findViewById<ImageView>(R.id.postButton).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.editingCommentHeader).visibility = View.VISIBLE
        findViewById<MentionsEditText>(R.id.editComment).visibility = View.VISIBLE
    }

    override fun didPushReplyCommentLikeButtonAtIndex(commentPosition: Int, index: Int) {
        // Same optimistic flip as for top-level likes, addressed by parent position and reply
        // index.
        if (!UserSettings.isAnonymousUser()) {
            val replyComment = mComments.get(commentPosition).replyComments.get(index)

            if (replyComment.liked) {
                unlikeComment(replyComment.id)
                replyComment.liked = false
                replyComment.likeCount--
            } else {
                likeComment(replyComment.id)
                replyComment.liked = true
                replyComment.likeCount++
            }

            mAdapter?.notifyDataSetChanged()
        } else {
            Utils.showLoginSnackbar(this)
        }
    }

    override fun successDeleteReplyCommentAtIndex(commentPosition: Int, index: Int) {
        val replyComment = mComments.get(commentPosition).replyComments.get(index)
        // Removes by object after looking it up, so the reply found at index is the one taken out;
        // commentCount is not changed here.
        mComments.get(commentPosition).replyComments.remove(replyComment)
        mTotalComments--
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Both headers are cleared first, which also ends reply mode, so a pending reply cannot mix
     * with this edit.
     */
    override fun editingReplyCommentAtIndex(commentPosition: Int, index: Int) {
        hideReplyingHeader()
        hideEditingHeader()

        val comment = mComments.get(commentPosition)
        // The parent's position and the reply's index are both kept, since
        // ReplyCommentPopupOptions and successEditReplyCommentAtIndex need the pair.
        editingIndex = commentPosition
        editingReplyIndex = index
        isEditingReply = true
        editingComment = comment.replyComments.get(index)

        if (editingComment == null) { return }
        mentionedUsers = ArrayList(editingComment!!.mentionedUsers)
        findViewById<MentionsEditText>(R.id.editComment).requestFocus()

        if (mentionedUsers.size != 0) {
            MentionUtils.insertMentionedTextToMentionsEditText(editingComment?.commentText, mentionedUsers, findViewById<MentionsEditText>(R.id.editComment))
            shiftSoFar = 0
            MentionUtils.updateCurrentlyMentionUser(findViewById<MentionsEditText>(R.id.editComment), shiftSoFar, mentionedUsers,  currentlyMentionUsers, mentionedSpans)
        } else {
            findViewById<MentionsEditText>(R.id.editComment).setText(editingComment?.commentText)
        }

        findViewById<MentionsEditText>(R.id.editComment).setSelection(findViewById<MentionsEditText>(R.id.editComment).text.length)
        Utils.showKeyboard(this)
        findViewById<ImageView>(R.id.postButton).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.editingCommentHeader).visibility = View.VISIBLE
        findViewById<MentionsEditText>(R.id.editComment).hint = "Reply comment..."
    }

    /**
     * Updates the reply in place inside its parent, keeping its other fields.
     */
    override fun successEditReplyCommentAtIndex(commentPosition: Int, index: Int, comment: Comment) {
        mComments[commentPosition].replyComments[index].commentText = comment.commentText
        mComments[commentPosition].replyComments[index].mentionedUsers = comment.mentionedUsers
        mAdapter?.notifyDataSetChanged()
        hideEditingHeader()
        currentlyMentionUsers.clear()
        mentionedSpans.clear()
        mentionedUsers.clear()
        findViewById<TextView>(R.id.saveButton).isEnabled = true
    }

    override fun failedEditReplyCommentAtIndex(commentPosition: Int, index: Int) {
        findViewById<TextView>(R.id.saveButton).isEnabled = true
    }

    override fun replyingReplyCommentAtIndex(commentPosition: Int, index: Int) {
        hideReplyingHeader()
        hideEditingHeader()

        val comment = mComments.get(commentPosition)
        // replyingComment is the parent, not the tapped reply, so the new post is sent as a reply
        // to the parent and lands in its replyComments.
        replyingComment = comment
        val replyComment = comment.replyComments.get(index)
        Utils.showKeyboard(this)

        findViewById<RelativeLayout>(R.id.replyingCommentLayout).visibility = View.VISIBLE

        val sb = SpannableStringBuilder()
        val name = "Replying to " + replyComment.userDisplayName
        // The name is the last part of the text, so the color span runs from length minus name
        // length to the end: for "Ana", "Replying to Ana" has 15 characters and the span covers 12
        // to 15.
        sb.append(name)

        // Color the replied user's name
        sb.setSpan(
                ForegroundColorSpan(this.resources.getColor(R.color.text_black)),
                sb.length - replyComment.userDisplayName.length, // start
                sb.length, // end
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        findViewById<TextView>(R.id.replyingTitle).setText(sb, TextView.BufferType.SPANNABLE)

        // add user
        val jsonMention = JSONObject();
        // start and end are set on the mention object itself, end being name length minus one (2
        // for "Ana"), while range is an empty object.
        jsonMention.put("mention_text", replyComment.userDisplayName)
        jsonMention.put("id", replyComment.userId)
        val range = JSONObject()
        jsonMention.put("start", 0)
        jsonMention.put("end", replyComment.userDisplayName.length - 1)
        jsonMention.put("range", range)

        val userMention = UserMention(jsonMention)
        // mentionedUsers becomes a new list holding this single mention, and the replied
        // comment's own mention list is left as it is.
        mentionedUsers = arrayListOf(userMention)
        // Prefills the box with the replied user's name as a mention span, and shiftSoFar is set
        // to 0 before positions are rebuilt.
        MentionUtils.insertMentionedTextToMentionsEditText(replyComment.userDisplayName, mentionedUsers, findViewById<MentionsEditText>(R.id.editComment))
        shiftSoFar = 0
        MentionUtils.updateCurrentlyMentionUser(findViewById<MentionsEditText>(R.id.editComment), shiftSoFar, mentionedUsers, currentlyMentionUsers, mentionedSpans)
        findViewById<MentionsEditText>(R.id.editComment).requestFocus()
        findViewById<MentionsEditText>(R.id.editComment).hint = "Reply comment..."
        // Set last, so Post sends the text as a reply to replyingComment until hideReplyingHeader
        // clears it.
        isReplying = true
    }
}
