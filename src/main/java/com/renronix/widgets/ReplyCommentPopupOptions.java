/*
 * Provides a popup menu with Edit and Delete for a reply comment, plus the network calls behind
 * them. newInstance inflates the menu and routes choices: Edit passes the positions straight to
 * the ReplyCommentListener, and Delete first asks for confirmation. The delete call goes to the
 * review API when a review was supplied and to the photo API otherwise. A finished delete is
 * reported through the CommentPopupOptionsListener only if one was set by then. The startEdit
 * overloads send edited text and mentions and report success or failure back through the
 * ReplyCommentListener.
 */
package com.renronix.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import com.renronix.R;
import com.renronix.listeners.ReplyCommentListener;
import com.renronix.models.Comment;
import com.renronix.models.Review;
import com.renronix.networking.PhotoAPI;
import com.renronix.networking.ReviewAPI;
import com.renronix.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

import timber.log.Timber;

public class ReplyCommentPopupOptions extends PopupMenu {
    /**
     * Only checked for null: it chooses between the review and photo delete endpoints.
     */
    private Review mReview;
    /**
     * Told when a delete succeeds; it may be null, in which case success is only logged.
     */
    public CommentPopupOptionsListener listener;

    public ReplyCommentPopupOptions(Context context, View anchor) {
        super(context, anchor);
    }

    /**
     * Captures the comment, positions and listener in the menu click handler, so each popup acts
     * on the single comment it was built for.
     */
    public static ReplyCommentPopupOptions newInstance(Context context, View anchorView, Comment comment, int parentPosition, int position, Review review, ReplyCommentListener replyCommentListener) {
        ReplyCommentPopupOptions commentPopup = new ReplyCommentPopupOptions(context, anchorView);
        commentPopup.mReview = review;
        commentPopup.inflate(R.menu.menu_popup);
        commentPopup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.item_edit:
                    Timber.d("Edit");
                    commentPopup.editingComment(replyCommentListener, parentPosition, position);
                    return true;
                case R.id.item_delete:
                    Timber.d("Delete");
                    commentPopup.openDeleteDialog(context, comment, position);
                    return true;
                default:
                    return false;
            }
        });
        return commentPopup;
    }

    /**
     * Passes a null review, so a delete from this popup goes to the photo comment endpoint.
     */
    public static ReplyCommentPopupOptions newInstance(Context context, View anchorView, Comment comment, int parentPosition, int position, ReplyCommentListener replyCommentListener) {
        return newInstance(context, anchorView, comment, parentPosition, position, null, replyCommentListener);
    }

    public void setListener(CommentPopupOptionsListener listener){
        this.listener = listener;
    }

    public void editingComment(ReplyCommentListener replyCommentListener, int parentPosition, int position) {
        replyCommentListener.editingReplyCommentAtIndex(parentPosition, position);
    }

    /**
     * Nothing is sent unless the user confirms; Cancel just closes the dialog.
     */
    public void openDeleteDialog(Context context, Comment comment, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Delete comment")
                .setMessage("This cannot be undone?");
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Do nothing
        });
        builder.setPositiveButton("Delete", (dialog, which) -> {
            Timber.d("Start delete");
            startDelete(comment, position);
        });
        builder.create().show();
    }

    private void startDelete(Comment comment, int position) {
        // The delete request body carries only the comment id, as a string.
        HashMap<String, String> map = new HashMap<>();
        map.put("comment_id", String.valueOf(comment.id));
        if (mReview != null) {
            new ReviewAPI.DeleteComment(map, null, response -> {
                Timber.d(String.format("Comment deleted %s", response));
                if (listener != null){
                    listener.didFinishDeleteComment(position);
                }
            }, error -> {
                Timber.d(String.format("Error %s", String.valueOf(error)));
                Utils.INSTANCE.showToastWithStatus("Error deleting message.");
            }).start();
        } else {
            new PhotoAPI.DeleteComment(map, response -> {
                Timber.d(String.format("Comment deleted %s", response));
                if (listener != null){
                    listener.didFinishDeleteComment(position);
                }
            }, error -> {
                Timber.d(String.format("Error %s", String.valueOf(error)));
                Utils.INSTANCE.showToastWithStatus("Error deleting message.");
            }).start();
        }
    }

    /**
     * Edits a photo comment. Success is reported only when the response holds a "comment" object,
     * which is parsed into a new Comment. A failure notifies the listener, when one is given, and
     * shows a toast.
     */
    public void startEdit(String text, String mentions, Comment comment, int parentPosition, int position, ReplyCommentListener replyCommentListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("comment_id", String.valueOf(comment.id));
        map.put("comment_text", text);
        map.put("mentions", mentions);
        new PhotoAPI.EditComment(map, response -> {
            Timber.d(String.format("Comment edited %s", response));
            JSONObject newComment = response.optJSONObject("comment");
            if (newComment != null && replyCommentListener != null) {
                replyCommentListener.successEditReplyCommentAtIndex(parentPosition, position, new Comment(newComment));
            }
        }, error -> {
            Timber.d(String.format("Error %s", String.valueOf(error)));
            if (replyCommentListener != null) {
                replyCommentListener.failedEditReplyCommentAtIndex(parentPosition, position);
            }
            Utils.INSTANCE.showToastWithStatus("Error saving comment.");
        }).start();
    }

    /**
     * Same request and reporting as the photo overload, but sent through the review comment
     * endpoint.
     */
    public void startEdit(String text, String mentions, Comment comment, int parentPosition, int position, Review review, ReplyCommentListener replyCommentListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("comment_id", String.valueOf(comment.id));
        map.put("comment_text", text);
        map.put("mentions", mentions);
        new ReviewAPI.EditComment(map, null, response -> {
            Timber.d(String.format("Comment edited %s", response));
            JSONObject newComment = response.optJSONObject("comment");
            if (newComment != null && replyCommentListener != null) {
                replyCommentListener.successEditReplyCommentAtIndex(parentPosition, position, new Comment(newComment));
            }
        }, error -> {
            Timber.d(String.format("Error %s", String.valueOf(error)));
            if (replyCommentListener != null) {
                replyCommentListener.failedEditReplyCommentAtIndex(parentPosition,position);
            }
            Utils.INSTANCE.showToastWithStatus("Error saving comment.");
        }).start();
    }

    /**
     * Implemented by the screen holding the comments, so it can remove the deleted comment at the
     * given position.
     */
    public interface CommentPopupOptionsListener {
        void didFinishDeleteComment(int position);
    }
}
