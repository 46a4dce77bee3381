package com.renronix.listeners;

import com.renronix.models.Comment;

/**
 * Callback interface for registering Comment actions like edit
 * and delete.
 */
public interface CommentListener {

    void editingCommentAtIndex(int position);
    /**
     * A successful edit passes the updated comment; a failed one passes only its position.
     */
    void successEditCommentAtIndex(int position, Comment comment);
    void failedEditCommentAtIndex(int position);
    void successDeleteCommentAtIndex(int position);
    void didPushLikeButtonAtIndex(int index);

}
