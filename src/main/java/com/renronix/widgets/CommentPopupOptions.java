/*
 * Builds a popup with edit and delete items for one comment, then runs the action the user picks.
 * A newInstance overload inflates the menu and stores the review or news it was given, and that
 * stored value later picks the delete endpoint. Edit only passes the row position to the
 * CommentListener. Delete asks for confirmation first, and its result goes to the listener field,
 * which must be set before the request finishes. Edit requests are sent by a startEdit overload,
 * and their results go to the CommentListener passed to that call.
 */
package com.renronix.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import com.android.volley.VolleyError;
import com.renronix.R;
import com.renronix.listeners.CommentListener;
import com.renronix.models.Comment;
import com.renronix.models.News;
import com.renronix.models.Review;
import com.renronix.networking.NewsAPI;
import com.renronix.networking.PhotoAPI;
import com.renronix.networking.ReviewAPI;
import com.renronix.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Edit/delete menu for a top-level comment. Deletion goes to the review endpoint when a review was
 * given, to the news endpoint when a news item was given, and to the photo endpoint otherwise.
 */
public class CommentPopupOptions extends PopupMenu {
    /**
     * Set only by the review overload of newInstance. startDelete checks it before mNews.
     */
    private Review mReview;
    /**
     * Set only by the news overload. It is read only when mReview is null.
     */
    private News mNews;
    /**
     * Public, so it can be set directly or through setListener. Either way it is read at the
     * moment a delete response arrives.
     */
    public CommentPopupOptionsListener listener;

    public CommentPopupOptions(Context context, View anchor) {
        super(context, anchor);
    }

    /**
     * Photo comment: no review or news, so startDelete uses PhotoAPI.
     */
    public static CommentPopupOptions newInstance(Context context, View anchorView, Comment comment, int position, CommentListener commentListener) {
        CommentPopupOptions commentPopup = new CommentPopupOptions(context, anchorView);
        commentPopup.setUpMenu(context, comment, position, commentListener);
        return commentPopup;
    }

    public static CommentPopupOptions newInstance(Context context, View anchorView, Comment comment, int position, Review review, CommentListener commentListener) {
        CommentPopupOptions commentPopup = new CommentPopupOptions(context, anchorView);
        commentPopup.mReview = review;
        commentPopup.setUpMenu(context, comment, position, commentListener);
        return commentPopup;
    }

    public static CommentPopupOptions newInstance(Context context, View anchorView, Comment comment, int position, News news, CommentListener commentListener) {
        CommentPopupOptions commentPopup = new CommentPopupOptions(context, anchorView);
        commentPopup.mNews = news;
        commentPopup.setUpMenu(context, comment, position, commentListener);
        return commentPopup;
    }

    /**
     * The click lambda captures comment and position when the popup is made, so both actions use
     * the row index from that moment.
     */
    private void setUpMenu(Context context, Comment comment, int position, CommentListener commentListener) {
        inflate(R.menu.menu_popup);
        setOnMenuItemClickListener(item -> {
            // Returning true tells PopupMenu the click was handled. Ids outside the two known
            // items return false.
            switch (item.getItemId()) {
                case R.id.item_edit:
                    Timber.d("Edit");
                    editingComment(commentListener, position);
                    return true;
                case R.id.item_delete:
                    Timber.d("Delete");
                    openDeleteDialog(context, comment, position);
                    return true;
                default:
                    return false;
            }
        });
    }

    /**
     * newInstance never sets a listener. Set it on the returned popup to hear about finished
     * deletions.
     */
    public void setListener(CommentPopupOptionsListener listener) {
        this.listener = listener;
    }

    /**
     * Only tells the screen which comment to load into its edit box; the screen later calls
     * startEdit to save it.
     */
    public void editingComment(CommentListener commentListener, int position) {
        commentListener.editingCommentAtIndex(position);
    }

    public void openDeleteDialog(Context context, Comment comment, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Delete comment")
                .setMessage("This cannot be undone?");
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Do nothing
        });
        // Only this button sends a request. Cancel just closes the dialog.
        builder.setPositiveButton("Delete", (dialog, which) -> {
            Timber.d("Start delete");
            startDelete(comment, position);
        });
        builder.create().show();
    }

    /**
     * Only comment_id is sent. The review or news object goes to the API class, which uses it to
     * build the request for that endpoint.
     */
    private void startDelete(Comment comment, int position) {
        HashMap<String, String> map = new HashMap<>();
        map.put("comment_id", String.valueOf(comment.id));
        if (mReview != null) {
            // Each branch wraps the response in a lambda so that the captured position reaches
            // onDeleteResponse.
            new ReviewAPI.DeleteComment(map, mReview, response -> onDeleteResponse(response, position), this::onDeleteError).start();
        } else if (mNews != null) {
            new NewsAPI.DeleteComment(map, mNews, response -> onDeleteResponse(response, position), this::onDeleteError).start();
        } else {
            new PhotoAPI.DeleteComment(map, response -> onDeleteResponse(response, position), this::onDeleteError).start();
        }
    }

    private void onDeleteResponse(JSONObject response, int position) {
        Timber.d(String.format("Comment deleted %s", response));
        // With no listener the comment is still deleted on the server, but no one is told.
        if (listener != null) {
            listener.didFinishDeleteComment(position);
        }
    }

    private void onDeleteError(VolleyError error) {
        Timber.d(String.format("Error %s", String.valueOf(error)));
        // On failure the listener is not called, so callers keep the comment in their list.
        Utils.INSTANCE.showToastWithStatus("Error deleting message.");
    }

    /**
     * Photo-comment edit. The endpoint depends on which overload is called, not on mReview or
     * mNews.
     */
    public void startEdit(String text, String mentions, Comment comment, int position, CommentListener commentListener) {
        // Text and mentions are sent exactly as given, with no trimming or checks here.
        new PhotoAPI.EditComment(editParams(text, mentions, comment),
                response -> onEditResponse(response, position, commentListener),
                error -> onEditError(error, position, commentListener)).start();
    }

    public void startEdit(String text, String mentions, Comment comment, int position, Review review, CommentListener commentListener) {
        new ReviewAPI.EditComment(editParams(text, mentions, comment), review,
                response -> onEditResponse(response, position, commentListener),
                error -> onEditError(error, position, commentListener)).start();
    }

    public void startEdit(String text, String mentions, Comment comment, int position, News news, CommentListener commentListener) {
        new NewsAPI.EditComment(editParams(text, mentions, comment), news,
                response -> onEditResponse(response, position, commentListener),
                error -> onEditError(error, position, commentListener)).start();
    }

    /**
     * All three startEdit overloads use this. For example, comment id 42 with text "Nice" gives
     * comment_id "42" and comment_text "Nice", plus the mentions string as passed.
     */
    private HashMap<String, String> editParams(String text, String mentions, Comment comment) {
        HashMap<String, String> map = new HashMap<>();
        map.put("comment_id", String.valueOf(comment.id));
        map.put("comment_text", text);
        map.put("mentions", mentions);
        return map;
    }

    /**
     * The screen receives a Comment built from the server's copy, not from the text it sent, so
     * any changes the server made show up.
     */
    private void onEditResponse(JSONObject response, int position, CommentListener commentListener) {
        Timber.d(String.format("Comment edited %s", response));
        // optJSONObject returns null when the key is missing or is not an object, instead of
        // throwing.
        JSONObject newComment = response.optJSONObject("comment");
        // If the response has no "comment" object, neither the success nor the failure callback
        // fires.
        if (newComment != null && commentListener != null) {
            commentListener.successEditCommentAtIndex(position, new Comment(newComment));
        }
    }

    /**
     * The CommentListener is told first, so the screen can restore the row, and then the toast is
     * shown.
     */
    private void onEditError(VolleyError error, int position, CommentListener commentListener) {
        Timber.d(String.format("Error %s", String.valueOf(error)));
        if (commentListener != null) {
            commentListener.failedEditCommentAtIndex(position);
        }
        Utils.INSTANCE.showToastWithStatus("Error saving comment.");
    }

    /**
     * This class calls only didFinishDeleteComment. Edit results go to the CommentListener given
     * to startEdit.
     */
    public interface CommentPopupOptionsListener {
        void didFinishEditComment(String commentId, Comment comment, int position);

        void didFinishDeleteComment(int position);
    }
}
