/*
 * Binds each reply comment of one parent comment into a list row and wires the row's taps. getView
 * inflates item_reply_comment only for new rows and keeps a ViewHolder in the row tag. It then
 * fills the avatar, mention-aware text, date, like state and author badge. It decides whether the
 * edit and reply controls show by comparing the current user with the reply's author and the
 * parent comment's author. Like, reply and delete taps go to ReplyCommentListener with the
 * parent's commentPosition and the row position, so the secondary constructor and
 * setParentCommentUserId must run before rows are drawn.
 */
package com.renronix.adapters

import android.content.Context
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.listeners.ReplyCommentListener
import com.renronix.models.Comment
import com.renronix.models.Review
import com.renronix.models.UserMention
import com.renronix.screens.UserDetailsActivity
import com.renronix.screens.UserListActivity
import com.renronix.screens.UserListActivity.UserListTypes
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.MentionUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.viewmodels.NewBaseEpoxyHolder
import com.renronix.widgets.ReplyCommentPopupOptions

/**
 * Built through this constructor alone, the adapter has no listener, commentType 0 and
 * commentPosition 0, so like and reply taps do nothing and the edit menu never shows.
 */
class ReplyCommentAdapter(private val mContext: Context, comments: List<Comment>) : ArrayAdapter<Comment>(mContext, 0, comments) {
    var comment: Comment? = null
    /**
     * Chooses which likes list opens and which popup variant is built: 0 and 2 are set by the
     * constructors below, and 1 and 3 only map to likes lists.
     */
    private var commentType: Int = 0
    /**
     * Stays empty until setParentCommentUserId is called, and while it does not equal the current
     * user id, every reply button stays hidden.
     */
    private var parentCommentuserId = ""
    private var mListener: ReplyCommentListener? = null
    /**
     * Index of the parent comment, passed as the first argument of every listener callback, with
     * the row position second.
     */
    private var commentPosition: Int = 0
    private var mReview: Review? = null

    private fun setCommentType(commentType: Int) {
        this.commentType = commentType
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var rowView = convertView
        // Get the data item for this position
        val comment = getItem(position)

        // Check if an existing view is being reused, otherwise inflate the view
        // view lookup cache stored in tag
        val viewHolder: ReplyCommentAdapter.ViewHolder = if (convertView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_reply_comment, parent, false)
            ReplyCommentAdapter.ViewHolder(rowView).also { rowView.tag = it }
        } else {
            // A recycled row reuses its holder, so every view state below is set again on each
            // call to clear what the previous comment left.
            convertView.tag as ReplyCommentAdapter.ViewHolder
        }

        val userDisplayName = comment?.userDisplayName
        // Populate the data into the template view using the data object
        viewHolder.userCommentImageView.setImageURI(Uri.parse(comment?.userPhotoUrl))
        // The letter image stands in until the photo at userPhotoUrl loads, or when it fails to
        // load.
        viewHolder.userCommentImageView.hierarchy.setPlaceholderImage(ImageUtils.createLetterImage(mContext, userDisplayName!!))
        // Anonymous users get the login snackbar instead of the profile, but the analytics event
        // is logged either way.
        viewHolder.userCommentImageView.setOnClickListener {
            if (!UserSettings.isAnonymousUser()) {
                UserDetailsActivity.openActivity(mContext, comment.userId.toString())
            } else {
                Utils.showLoginSnackbar(mContext)
            }
            AnalyticsUtils.logUserProfileViewedComment(comment)
        }

        val mentionedUsers: ArrayList<UserMention> = comment.mentionedUsers
        val commentText: String? = comment.commentText
        // Mentions become spans only when the list is non-empty, and otherwise the raw text is
        // shown.
        if (mentionedUsers.isNotEmpty()) {
            val ssText = MentionUtils.renderMentionedTextToSpannableString(mContext, commentText, mentionedUsers)
            viewHolder.userCommentTextView.setText(ssText)
        } else {
            viewHolder.userCommentTextView.text = commentText
        }
        // Without LinkMovementMethod, clickable mention spans would not react to taps.
        viewHolder.userCommentTextView.movementMethod = LinkMovementMethod.getInstance()

        viewHolder.dateTextView.text = comment.postedDate
        viewHolder.commentImageView.visibility = View.GONE

        // The listener gets both indices so it can find this reply inside its parent comment.
        viewHolder.likeLayout.setOnClickListener {
            mListener?.didPushReplyCommentLikeButtonAtIndex(commentPosition, position)
        }

        if (comment.liked) {
            viewHolder.likeTextView.text = "Liked"
            viewHolder.likeImageView.setImageResource(R.drawable.social_bar_like_on)
        } else {
            viewHolder.likeTextView.text = "Like"
            viewHolder.likeImageView.setImageResource(R.drawable.social_bar_like)
        }

        viewHolder.likeCountTextView.text = StringUtils.pluralFromCount("Like", comment.likeCount)
        viewHolder.likeCountTextView.setOnClickListener {
            if (!UserSettings.isAnonymousUser()) {
                // A count of zero opens nothing, and a commentType outside 0..3 also opens
                // nothing.
                if (comment.likeCount > 0) {
                    when (commentType) {
                        0 -> {
                            UserListActivity.openActivity(mContext, comment.id.toString(), UserListTypes.COMMENT_LIKES)
                        }
                        1 -> {
                            UserListActivity.openActivity(mContext, comment.id.toString(), UserListTypes.NEWS_COMMENT_LIKES)
                        }
                        2 -> {
                            UserListActivity.openActivity(mContext, comment.id.toString(), UserListTypes.PHOTO_COMMENT_LIKES)
                        }
                        3 -> {
                            UserListActivity.openActivity(mContext, comment.id.toString(), UserListTypes.MOSQUE_COMMENT_LIKES)
                        }
                    }
                }
            } else {
                Utils.showLoginSnackbar(mContext)
            }
        }

        // Type 2 builds the menu without a review and type 0 passes mReview. Any other type gets
        // no menu, and the menu shows only while a listener is set.
        viewHolder.editImageView.setOnClickListener {
            var menu: ReplyCommentPopupOptions? = null
            if (commentType == 2) {
                menu = ReplyCommentPopupOptions.newInstance(it.context, it, comment, commentPosition, position, mListener)
            } else if (commentType == 0) {
                menu = ReplyCommentPopupOptions.newInstance(it.context, it, comment, commentPosition, position, mReview, mListener)
            }
            if (menu != null && mListener != null) {
                val reviewMoreMenu = menu
                val listener: ReplyCommentListener = mListener!!
                reviewMoreMenu.setListener(object: ReplyCommentPopupOptions.CommentPopupOptionsListener {
                    // This position is the popup's own argument, which shadows the row position,
                    // and it is forwarded with the parent's commentPosition.
                    override fun didFinishDeleteComment(position: Int) {
                        listener.successDeleteReplyCommentAtIndex(commentPosition, position)
                    }
                })
                reviewMoreMenu.show()
            }
        }
        val user = comment.user
        // If user is null, the left side becomes the text "null", so the comment is not treated as
        // the current user's own.
        if (user?.id.toString() == UserSettings.getUserId()) {
            viewHolder.editImageView.visibility = View.VISIBLE
            viewHolder.replyLayout.visibility = View.GONE
        } else {
            viewHolder.editImageView.visibility = View.GONE
            if (!UserSettings.isAnonymousUser()) {
                viewHolder.replyLayout.visibility = View.VISIBLE
            }
        }

        // This block overrides the reply visibility set just above. Reply shows only when the
        // current user wrote the parent comment and someone else wrote this reply. For example,
        // with parent author "7", reply author "9" and current user "7", it is shown.
        if (parentCommentuserId == UserSettings.getUserId()) {
            if (comment.user?.id.toString() != UserSettings.getUserId()) {
                viewHolder.replyLayout.visibility = View.VISIBLE
            } else {
                viewHolder.replyLayout.visibility = View.GONE
            }
        } else {
            viewHolder.replyLayout.visibility = View.GONE
        }


        viewHolder.userNameTextView.setOnClickListener {
            if (!UserSettings.isAnonymousUser()) {
                UserDetailsActivity.openActivity(mContext, comment.userId.toString())
            } else {
                Utils.showLoginSnackbar(mContext)
            }

            AnalyticsUtils.logUserProfileViewedComment(comment)
        }

        // Official status wins over top-user status. The trailing space keeps the name from
        // touching the badge drawable, and the else branch clears the drawable so a recycled row
        // loses an old badge.
        if (comment.userIsOfficial) {
            viewHolder.userNameTextView.text = "$userDisplayName "
            viewHolder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0)
        } else if (comment.userIsTopUser) {
            viewHolder.userNameTextView.text = "$userDisplayName "
            viewHolder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top_user, 0)
        } else {
            viewHolder.userNameTextView.text = userDisplayName
            viewHolder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // Anonymous users can reach this only if the layout is visible, and they get the login
        // snackbar instead of a callback.
        viewHolder.replyLayout.setOnClickListener {
            if (!UserSettings.isAnonymousUser()) {
                mListener?.replyingReplyCommentAtIndex(commentPosition, position)
            } else {
                Utils.showLoginSnackbar(mContext)
            }
        }

        // Return the completed view to render on screen
        return rowView!!
    }

    /**
     * Holds the row's views, looked up by id in v once bindView has run in init. background keeps
     * the row's root view.
     */
    class ViewHolder(v: View) : NewBaseEpoxyHolder() {
        val background = v
        // A list row, not an Epoxy one: the views are looked up in v.
        init { bindView(v) }
        val userCommentImageView: SimpleDraweeView by bind(R.id.image_user_comment)
        val userNameTextView: TextView by bind(R.id.text_comment_user_name)
        val userCommentTextView: TextView by bind(R.id.text_comment_text)
        val dateTextView: TextView by bind(R.id.text_comment_date)
        val commentImageView: SimpleDraweeView by bind(R.id.image_comment)

        val likeLayout: LinearLayout by bind(R.id.layout_like)
        val likeImageView: ImageView by bind(R.id.image_comment_like)
        val likeTextView: TextView by bind(R.id.text_like)
        val likeCountTextView: TextView by bind(R.id.text_like_count)
        val editImageView: ImageView by bind(R.id.image_edit)
        val replyLayout: LinearLayout by bind(R.id.layout_reply)
    }

    /**
     * Used for photo comments: sets commentType 2, so the likes list opens as PHOTO_COMMENT_LIKES
     * and the edit menu is built without a review.
     */
    constructor(context: Context, comments: List<Comment>, listener: ReplyCommentListener?, commentPosition: Int): this(context, comments) {
        mListener = listener
        this.commentPosition = commentPosition
        setCommentType(2)
    }

    /**
     * Used for review comments: sets commentType 0 and keeps the review so the edit popup can
     * receive it.
     */
    constructor(context: Context, comments: List<Comment>, listener: ReplyCommentListener?, review: Review, commentPosition: Int): this(context, comments) {
        mReview = review
        mListener = listener
        this.commentPosition = commentPosition
        setCommentType(0)
    }

    /**
     * Changes only the field. Rows already drawn keep their reply visibility until getView runs
     * for them again.
     */
    fun setParentCommentUserId(userId: String) {
        parentCommentuserId = userId
    }
}
