/*
 * Binds one comment row in an Epoxy list. The constructor records the comment, the place's name
 * and a numeric place kind, and bind fills a CommentHolder whose views bindView looked up from the
 * viewmodel_comment layout. Click handlers set in bind open the author's profile (or a login
 * snackbar for anonymous users), the photo viewer, the list of likers, or a PopupOptions menu.
 * Likes toggle at once: the shared Comment object is changed and the row relabelled while a like
 * or unlike request is started. Edit and delete go back through CommentViewListener, delete only
 * after a confirm dialog and a successful removal request.
 */
package com.renronix.viewmodels;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.listeners.CommentViewListener;
import com.renronix.models.Comment;
import com.renronix.models.Hotel;
import com.renronix.models.Market;
import com.renronix.models.Mosque;
import com.renronix.models.UserMention;
import com.renronix.networking.MosqueAPI;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.UserListActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.MentionUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class CommentViewModel extends EpoxyModelWithHolder<CommentViewModel.CommentHolder> {

    /**
     * Context used for every screen launch, snackbar, dialog and popup started from this row.
     */
    private Context mContext;
    /**
     * The like handler writes liked and likeCount straight into this object, so any other code
     * holding the same Comment sees the new values.
     */
    private Comment mComment;
    /**
     * Passed to the photo viewer together with the photo url; stays null when place is not a
     * Mosque, Hotel or Market.
     */
    private String mName;

    private CommentViewListener mListener;
    /**
     * Set to this on each bind and handed to PopupOptions, so the listener's edit and delete calls
     * receive this model; it is null until bind first runs.
     */
    private CommentViewModel commentViewModel;
    // 3 = mosque, 4 = hotel, 5 = market
    private int commentType;

    /**
     * Picks mName and commentType from the runtime type of place; for any other object, including
     * null, both keep their defaults (null and 0), so the like-list tap and the Delete button do
     * nothing.
     */
    public CommentViewModel(
            Context context, Comment comment, Object place, CommentViewListener listener
    ) {
        mContext = context;
        mListener = listener;
        mComment = comment;

        if (place instanceof Mosque) {
            mName = ((Mosque) place).getName();
            commentType = 3;
        } else if (place instanceof Hotel) {
            mName = ((Hotel) place).getName();
            commentType = 4;
        } else if (place instanceof Market) {
            mName = ((Market) place).getName();
            commentType = 5;
        }
    }

    public Comment getComment(){
       return this.mComment;
    }

    @Override
    protected CommentHolder createNewHolder() {
        return new CommentHolder();
    }

    @Override
    public void bind(CommentHolder holder) {

        // Stored so the edit-button lambda below can pass this model to PopupOptions.
        commentViewModel = this;

        // Expects userPhotoUrl to be non-null, since Uri.parse rejects null.
        holder.userCommentImageView.setImageURI(Uri.parse(mComment.userPhotoUrl));
        // Anonymous users get a login snackbar instead of the profile; the analytics event is
        // logged in both cases.
        holder.userCommentImageView.setOnClickListener((View v) -> {
            if (UserSettings.isAnonymousUser())
                Utils.INSTANCE.showLoginSnackbar(mContext);
            else
                UserDetailsActivity.Companion.openActivity(mContext, String.valueOf(mComment.userId));
            AnalyticsUtils.logUserProfileViewedComment(mComment);
        });

        holder.userNameTextView.setText(mComment.userDisplayName);

        ArrayList<UserMention> mentionedUsers = mComment.mentionedUsers;
        String text = mComment.commentText;
        // mentionedUsers must be non-null; with entries, MentionUtils renders the text into a
        // SpannableStringBuilder, otherwise the plain text is set.
        if (mentionedUsers.size() != 0) {
            SpannableStringBuilder finalText = MentionUtils.renderMentionedTextToSpannableString(
                    mContext, text, mentionedUsers
            );
            holder.userCommentTextView.setText(finalText);
        } else {
            holder.userCommentTextView.setText(text);
        }

        // Same behaviour as the avatar tap, so the name and the picture lead to the same profile.
        holder.userNameTextView.setOnClickListener((View v) -> {
            if (UserSettings.isAnonymousUser())
                Utils.INSTANCE.showLoginSnackbar(mContext);
            else
                UserDetailsActivity.Companion.openActivity(mContext, String.valueOf(mComment.userId));
            AnalyticsUtils.logUserProfileViewedComment(mComment);
        });
        // Lets clickable spans in the comment text respond to taps; without it they would show but
        // not react.
        holder.userCommentTextView.setMovementMethod(LinkMovementMethod.getInstance());

        holder.dateTextView.setText(mComment.postedDate);

        // The photo is optional; it is set back to VISIBLE explicitly because Epoxy reuses holders
        // that a photo-less comment may have hidden, and GONE makes it take no space.
        if (mComment.photo != null) {
            holder.commentImageView.setVisibility(View.VISIBLE);
            holder.commentImageView.setImageURI(Uri.parse(mComment.photo.url));

            holder.commentImageView.setOnClickListener(
                    v -> PhotoViewerActivity.openPagerActivity(
                            mContext, mName, mComment.photo.url
                    )
            );
        } else {
            holder.commentImageView.setVisibility(View.GONE);
        }

        // Toggles the like without waiting for the server: the request is started, then flag,
        // count and labels change at once. Example: liked with likeCount 3 becomes unliked with 2,
        // and the count label is rebuilt from 2 through pluralFromCount.
        holder.likeLayout.setOnClickListener((View v) -> {

            if (mComment.liked) {
                (new MosqueAPI.UnlikeComment(UserSettings.getUserId(), mComment)).start();

                mComment.liked = false;
                mComment.likeCount -= 1;

                holder.likeTextView.setText("Like");
                holder.likeImageView.setImageResource(R.drawable.social_bar_like);
                holder.likeCountTextView.setText(StringUtils.pluralFromCount("Like", mComment.likeCount));
            } else {
                (new MosqueAPI.LikeComment(UserSettings.getUserId(), mComment)).start();

                mComment.liked = true;
                mComment.likeCount += 1;

                holder.likeTextView.setText("Liked");
                holder.likeImageView.setImageResource(R.drawable.social_bar_like_on);
                holder.likeCountTextView.setText(StringUtils.pluralFromCount("Like", mComment.likeCount));
            }
        });

        // Sets the initial look on every bind, matching the two branches of the click handler, so
        // a recycled holder does not keep another comment's like state.
        if (mComment.liked) {
            holder.likeTextView.setText("Liked");
            holder.likeImageView.setImageResource(R.drawable.social_bar_like_on);
            holder.likeCountTextView.setText(StringUtils.pluralFromCount("Like", mComment.likeCount));
        } else {
            holder.likeTextView.setText("Like");
            holder.likeImageView.setImageResource(R.drawable.social_bar_like);
            holder.likeCountTextView.setText(StringUtils.pluralFromCount("Like", mComment.likeCount));
        }

        // Opens the liker list only for signed-in users and only when likeCount is above zero;
        // commentType selects the branch and the comment id is passed as a string.
        holder.likeCountTextView.setOnClickListener((View v) -> {

            if (UserSettings.isAnonymousUser()) {
                Utils.INSTANCE.showLoginSnackbar(mContext);
            } else {
                if (mComment.likeCount > 0) {
                    if (commentType == 3)
                        UserListActivity.openActivity(mContext, String.valueOf(mComment.id),
                                UserListActivity.UserListTypes.MOSQUE_COMMENT_LIKES);
                    else if (commentType == 4)
                        UserListActivity.openActivity(mContext, String.valueOf(mComment.id),
                                UserListActivity.UserListTypes.MOSQUE_COMMENT_LIKES);
                    else if (commentType == 5)
                        UserListActivity.openActivity(mContext, String.valueOf(mComment.id),
                                UserListActivity.UserListTypes.MOSQUE_COMMENT_LIKES);
                }
            }
        });

        // The edit button shows for the comment's own signed-in author and for admins on any
        // comment; the ids are compared as strings, so user.getId() is turned into one first.
        if (String.valueOf(mComment.user.getId()).equals(UserSettings.getUserId()) && !UserSettings.isAnonymousUser()) {
            holder.editImageView.setVisibility(View.VISIBLE);
        } else {
            holder.editImageView.setVisibility(UserSettings.isAdmin() ? View.VISIBLE : View.GONE);
        }

        // A new menu is built on each tap, anchored to the tapped edit view.
        holder.editImageView.setOnClickListener((View v) -> {
            PopupOptions popupOptions =
                    PopupOptions.newInstance(
                            mContext, v, mComment, mListener, commentViewModel, commentType
                    );
            if (popupOptions != null)
                popupOptions.show();
        });
    }

    /**
     * View references are looked up once in bindView and reused on each later bind of this holder.
     */
    static class CommentHolder extends EpoxyHolder {
        SimpleDraweeView userCommentImageView;
        TextView userNameTextView;
        TextView userCommentTextView;
        TextView dateTextView;
        SimpleDraweeView commentImageView;

        LinearLayout likeLayout;
        ImageView likeImageView;
        TextView likeTextView;
        TextView likeCountTextView;

        ImageView editImageView;

        /**
         * Looks up each view by id in the inflated viewmodel_comment layout.
         */
        @Override
        protected void bindView(View view) {
            userCommentImageView = view.findViewById(R.id.image_user_comment);
            userNameTextView = view.findViewById(R.id.text_comment_user_name);
            userCommentTextView = view.findViewById(R.id.text_comment_text);
            dateTextView = view.findViewById(R.id.text_comment_date);
            commentImageView = view.findViewById(R.id.image_comment);

            likeLayout = view.findViewById(R.id.layout_like);
            likeImageView = view.findViewById(R.id.image_comment_like);
            likeTextView = view.findViewById(R.id.text_like);
            likeCountTextView = view.findViewById(R.id.text_like_count);

            editImageView = view.findViewById(R.id.image_edit);
        }
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_comment;
    }

    /**
     * Returning spanCount makes the row fill the full width when the list uses a grid.
     */
    @Override
    public int getSpanSize(int spanCount, int position, int itemCount) {
        return spanCount;
    }

    /**
     * Popup menu with edit and delete for one comment. The menu callback captures the listener,
     * model and commentType given to its own newInstance call.
     */
    public static class PopupOptions extends PopupMenu {

        PopupOptions(Context context, View anchor) {
            super(context, anchor);
        }

        /**
         * The click handler captures this call's parameters and uses them when an item is chosen,
         * not when the popup is created.
         */
        public static PopupOptions newInstance(
                Context context, View anchor, Comment comment, CommentViewListener listener, CommentViewModel commentViewModel, int commentType
        ) {

            // The menu items come from menu_popup, and the click listener is set before returning,
            // so the caller can show the popup right away.
            PopupOptions commentPopup = new PopupOptions(context, anchor);
            commentPopup.inflate(R.menu.menu_popup);
            commentPopup.setOnMenuItemClickListener(
                    new OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Unknown item ids return false, so the click is not consumed.
                            switch (menuItem.getItemId()) {
                                case R.id.item_edit:
                                    Timber.d("Edit");
                                    // Nothing is changed here; the listener gets the model and
                                    // does the editing.
                                    listener.editCommentViewModel(commentViewModel);
                                    return true;
                                case R.id.item_delete:
                                    Timber.d("Delete");
                                    // context, comment and commentType come from this newInstance
                                    // call's parameters.
                                    openDeleteDialog(context, comment, commentType);
                                    return true;
                            }
                            return false;
                        }

                        // Builds the confirm dialog; Cancel only dismisses it, and Delete starts
                        // the removal request chosen by commentType.
                        private void openDeleteDialog(
                                Context context, Comment comment, int commentType
                        ) {
                            final String title = "Delete comment";
                            final String message = "This cannot be undone?";

                            AlertDialog.Builder dialog =
                                    new AlertDialog.Builder(context)
                                            .setTitle(title)
                                            .setMessage(message);

                            dialog.setNegativeButton(
                                    "Cancel",
                                    (dialog1, which) -> {
                                    }
                            );

                            dialog.setPositiveButton(
                                    "Delete",
                                    (dialog1, which) -> {
                                        Timber.d("Start delete");
                                        // commentType values other than 3, 4 or 5 match no branch,
                                        // so Delete just closes the dialog.
                                        if (commentType == 3)
                                            startDeleteMosqueComment(comment);
                                        else if (commentType == 4)
                                            startDeleteHotelComment(comment);
                                        else if (commentType == 5)
                                            startDeleteSuperMarketComment(comment);
                                    }
                            );

                            dialog.create().show();
                        }

                        // Sends comment_id as the only argument; the listener is told to drop the
                        // model only in the success callback, while a failure shows a toast and
                        // leaves the row in place.
                        private void startDeleteMosqueComment(Comment comment) {
                            HashMap<String, String> args = new HashMap<>();
                            args.put("comment_id", String.valueOf(comment.id));

                            MosqueAPI.RemoveComment removeComment =
                                    new MosqueAPI.RemoveComment(
                                            args, comment, response -> {
                                        Timber.d("Comment deleted " + response);
                                        if (listener != null)
                                            listener.deleteCommentViewModel(commentViewModel);
                                    },
                                            error -> {
                                                Timber.d("Error " + error);
                                                Utils.INSTANCE.showToastWithStatus("Error deleting message.");
                                            }
                                    );
                            removeComment.start();
                        }

                        // Same request, arguments and callbacks as the mosque variant above.
                        private void startDeleteHotelComment(Comment comment) {
                            HashMap<String, String> args = new HashMap<>();
                            args.put("comment_id", String.valueOf(comment.id));

                            MosqueAPI.RemoveComment removeComment =
                                    new MosqueAPI.RemoveComment(
                                            args, comment, response -> {
                                        Timber.d("Comment deleted " + response);
                                        if (listener != null)
                                            listener.deleteCommentViewModel(commentViewModel);
                                    },
                                            error -> {
                                                Timber.d("Error " + error);
                                                Utils.INSTANCE.showToastWithStatus("Error deleting message.");
                                            }
                                    );
                            removeComment.start();
                        }

                        // Same request, arguments and callbacks as the mosque variant above.
                        private void startDeleteSuperMarketComment(Comment comment) {
                            HashMap<String, String> args = new HashMap<>();
                            args.put("comment_id", String.valueOf(comment.id));

                            MosqueAPI.RemoveComment removeComment =
                                    new MosqueAPI.RemoveComment(
                                            args, comment, response -> {
                                        Timber.d("Comment deleted " + response);
                                        if (listener != null)
                                            listener.deleteCommentViewModel(commentViewModel);
                                    },
                                            error -> {
                                                Timber.d("Error " + error);
                                                Utils.INSTANCE.showToastWithStatus("Error deleting message.");
                                            }
                                    );
                            removeComment.start();
                        }
                    }
            );
            // Returned unshown; the caller calls show().
            return commentPopup;
        }
    }
}
