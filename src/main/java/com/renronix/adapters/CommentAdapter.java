/*
 * Binds each Comment into an item_comment row of a ListView: author name with badge, avatar with a
 * letter placeholder, text with mention spans, date, like state and count, an edit menu and a
 * nested reply list. The constructor picks the mode: the Review variant sets commentType 0 and the
 * News variant sets 1, and setCommentType can switch to other values afterwards. Taps on like,
 * edit and delete go to the CommentListener with the row position. Replies are handed to a
 * ReplyCommentAdapter along with the ReplyCommentListener, so setReplyListener must run before
 * rows are bound for replies to get it.
 */
package com.renronix.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.listeners.CommentListener;
import com.renronix.listeners.ReplyCommentListener;
import com.renronix.models.Comment;
import com.renronix.models.News;
import com.renronix.models.Review;
import com.renronix.models.UserMention;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.UserListActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.MentionUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.renronix.widgets.CommentPopupOptions;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment> {

    /**
     * Gets like, edit and delete events by row position; it may be null, and every call on it
     * checks for that first.
     */
    CommentListener mListener;
    private Context mContext;
    /**
     * Chooses which like-list screen the like count opens and which popup variant the edit icon
     * builds; values 0 to 3 are handled, and any other value makes both taps do nothing.
     */
    private int commentType;
    private Review mReview;
    private News mNews;


    private ReplyCommentListener mReplyListener;

    /**
     * Passes resource 0 to ArrayAdapter because getView inflates the row layout itself; the
     * context is kept for opening activities from click handlers.
     */
    private CommentAdapter(@NonNull Context context, @NonNull List<Comment> objects) {
        super(context, 0, objects);
        this.mContext = context;

    }

    /**
     * commentType keeps its default of 0 here unless setCommentType is called later.
     */
    public CommentAdapter(@NonNull Context context, @NonNull List<Comment> objects, CommentListener listener) {
        this(context, objects);
        this.mListener = listener;
    }

    public CommentAdapter(@NonNull Context context, @NonNull List<Comment> objects, CommentListener listener, Review review) {
        this(context, objects, listener);
        this.mReview = review;
        setCommentType(0);
    }

    public CommentAdapter(@NonNull Context context, @NonNull List<Comment> objects, CommentListener listener, News news) {
        this(context, objects, listener);
        this.mNews = news;
        setCommentType(1);
    }

    public void setCommentType(int typeId) {
        this.commentType = typeId;
    }

    /**
     * Read only when getView builds a row's reply adapter, so rows already bound keep the old
     * listener until they are bound again.
     */
    public void setReplyListener(ReplyCommentListener listener) {
        this.mReplyListener = listener;
    }

    @Nullable
    @Override
    public Comment getItem(int position) {
        return super.getItem(position);
    }

    public Comment comment;

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // This local hides the public field of the same name; every click lambda below captures
        // this local and the position, not the field.
        Comment comment = getItem(position);

        ViewHolder viewHolder;
        // Rows are recycled, so a ViewHolder is created only for a freshly inflated view and found
        // again through its tag after that.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_comment, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set on every bind so a recycled view acts on the comment it shows now, not
        // on the one it showed before.
        viewHolder.userNameTextView.setOnClickListener(v -> {
            // Anonymous users get a login snackbar instead of the profile, and the analytics event
            // is logged in both cases.
            if (!UserSettings.isAnonymousUser()) {
                UserDetailsActivity.Companion.openActivity(mContext, String.valueOf(comment.userId));
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }
            AnalyticsUtils.logUserProfileViewedComment(comment);
        });

        String userName = comment.userDisplayName;

        // The official badge wins over the top-user badge; the trailing space keeps the name apart
        // from the drawable on its right.
        if (comment.userIsOfficial) {
            viewHolder.userNameTextView.setText(userName + " ");
            viewHolder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0);
        } else if (comment.userIsTopUser) {
            viewHolder.userNameTextView.setText(userName + " ");
            viewHolder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top_user, 0);
        } else {
            viewHolder.userNameTextView.setText(userName);
            // Clears any badge a recycled row may still show from an earlier comment.
            viewHolder.userNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        viewHolder.userCommentImageView.setImageURI(Uri.parse(comment.userPhotoUrl));
        GenericDraweeHierarchy draweeHierarchy = viewHolder.userCommentImageView.getHierarchy();
        // The letter image made from the display name is shown until the photo at userPhotoUrl has
        // loaded.
        draweeHierarchy.setPlaceholderImage(ImageUtils.createLetterImage(mContext, userName));

        viewHolder.userCommentImageView.setOnClickListener(v -> {
            if (!UserSettings.isAnonymousUser()) {
                UserDetailsActivity.Companion.openActivity(mContext, String.valueOf(comment.userId));
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }
            AnalyticsUtils.logUserProfileViewedComment(comment);
        });
        ArrayList<UserMention> mentionedUserList = comment.mentionedUsers;
        String commentText = comment.commentText;

        // Mention spans are built only when the list has entries; mentionedUsers must not be null,
        // because size() is called on it.
        if (mentionedUserList.size() != 0) {

            SpannableStringBuilder mentionedText = MentionUtils.renderMentionedTextToSpannableString(mContext, commentText, mentionedUserList);
            viewHolder.userCommentTextView.setText(mentionedText);

        } else {
            viewHolder.userCommentTextView.setText(commentText);
        }
        // Without LinkMovementMethod, clickable spans in the text would not react to taps.
        viewHolder.userCommentTextView.setMovementMethod(LinkMovementMethod.getInstance());

        viewHolder.dateTextView.setText(comment.postedDate);

        // The comment image is hidden on every row, whatever the comment holds.
        viewHolder.commentImageView.setVisibility(View.GONE);

        viewHolder.likeLayout.setOnClickListener(view -> {
            if (mListener != null) {
                // Only the position is sent; the listener is left to find the comment and toggle
                // its like.
                mListener.didPushLikeButtonAtIndex(position);
            }
        });

        // Both branches set the text and the icon so a recycled row never keeps the like state of
        // another comment.
        if (comment.liked) {
            viewHolder.likeTextView.setText("Liked");
            viewHolder.likeImageView.setImageResource(R.drawable.social_bar_like_on);
        } else {
            viewHolder.likeTextView.setText("Like");
            viewHolder.likeImageView.setImageResource(R.drawable.social_bar_like);
        }

        String likeCountText = StringUtils.pluralFromCount("Like", comment.likeCount);
        viewHolder.likeCountTextView.setText(likeCountText);
        viewHolder.likeCountTextView.setOnClickListener(v -> {
            if (!UserSettings.isAnonymousUser()) {
                // A count of zero does nothing; otherwise commentType picks the list, e.g. type 1
                // opens NEWS_COMMENT_LIKES for this comment's id.
                if (comment.likeCount > 0) {
                    if (commentType == 0) {
                        UserListActivity.openActivity(mContext, String.valueOf(comment.id), UserListActivity.UserListTypes.COMMENT_LIKES);
                    } else if (commentType == 1) {
                        UserListActivity.openActivity(mContext, String.valueOf(comment.id), UserListActivity.UserListTypes.NEWS_COMMENT_LIKES);

                    } else if (commentType == 3) {
                        UserListActivity.openActivity(mContext, String.valueOf(comment.id), UserListActivity.UserListTypes.MOSQUE_COMMENT_LIKES);

                    } else if (commentType == 2) {
                        UserListActivity.openActivity(mContext, String.valueOf(comment.id), UserListActivity.UserListTypes.PHOTO_COMMENT_LIKES);
                    }
                }
            } else {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            }
        });
        //check edit option permission
        String userId = String.valueOf(comment.user.getId());
        String currentUserId = UserSettings.getUserId();

        // The edit icon shows for the logged-in author of the comment; for everyone else it shows
        // only if UserSettings reports an admin.
        if (userId.equals(currentUserId) && !UserSettings.isAnonymousUser()) {
            viewHolder.editImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.editImageView.setVisibility((UserSettings.isAdmin()) ? View.VISIBLE : View.GONE);
        }

        viewHolder.editImageView.setOnClickListener(v -> {
            // Type 2 uses the popup without a parent, 0 passes the review and 1 passes the news
            // item; any other type leaves this null, so no popup opens.
            CommentPopupOptions popupOptions = null;

            if (commentType == 2) {
                popupOptions = CommentPopupOptions.newInstance(v.getContext(), v, comment, position, mListener);
            } else if (commentType == 0) {
                popupOptions = CommentPopupOptions.newInstance(v.getContext(), v, comment, position, mReview, mListener);

            } else if (commentType == 1) {
                popupOptions = CommentPopupOptions.newInstance(v.getContext(), v, comment, position, mNews, mListener);
            }

            if (popupOptions != null) {
                popupOptions.show();
                // The listener is attached after show(); edit and delete results are passed to
                // mListener using the position the popup reports.
                popupOptions.setListener(new CommentPopupOptions.CommentPopupOptionsListener() {
                    @Override
                    public void didFinishEditComment(String commentId, Comment comment, int position) {
                        if (mListener != null) {
                            mListener.successEditCommentAtIndex(position, comment);
                        }
                    }

                    @Override
                    public void didFinishDeleteComment(int position) {
                        if (mListener != null) {
                            mListener.successDeleteCommentAtIndex(position);
                        }
                    }
                });
            }
        });

        // A new reply adapter is built on every bind, using the review variant when a review was
        // given and the position-only variant otherwise.
        ReplyCommentAdapter replyCommentAdapter;

        if (mReview != null) {
            replyCommentAdapter = new ReplyCommentAdapter(mContext, comment.replyComments, mReplyListener, mReview, position);
        } else {
            replyCommentAdapter = new ReplyCommentAdapter(mContext, comment.replyComments, mReplyListener, position);
        }
        // Passes the parent comment's author id so the reply adapter has it while binding replies.
        replyCommentAdapter.setParentCommentUserId(String.valueOf(comment.userId));
        viewHolder.replyCommentList.setAdapter(replyCommentAdapter);

        return convertView;
    }

    /**
     * Holds the row's child views so findViewById runs once per inflated row, not on every bind.
     */
    static class ViewHolder {
        private SimpleDraweeView userCommentImageView;
        private TextView userNameTextView;
        private TextView userCommentTextView;
        private TextView dateTextView;
        private SimpleDraweeView commentImageView;
        private LinearLayout likeLayout;
        private ImageView likeImageView;
        private TextView likeTextView;
        private TextView likeCountTextView;
        private ImageView editImageView;
        private ListView replyCommentList;

        public ViewHolder(View itemView) {
            userCommentImageView = itemView.findViewById(R.id.image_user_comment);
            userNameTextView = itemView.findViewById(R.id.text_comment_user_name);
            userCommentTextView = itemView.findViewById(R.id.text_comment_text);
            dateTextView = itemView.findViewById(R.id.text_comment_date);
            commentImageView = itemView.findViewById(R.id.image_comment);
            likeLayout = itemView.findViewById(R.id.layout_like);
            likeImageView = itemView.findViewById(R.id.image_comment_like);
            likeTextView = itemView.findViewById(R.id.text_like);
            likeCountTextView = itemView.findViewById(R.id.text_like_count);
            editImageView = itemView.findViewById(R.id.image_edit);
            replyCommentList = itemView.findViewById(R.id.reply_comment_list);
        }
    }
}
