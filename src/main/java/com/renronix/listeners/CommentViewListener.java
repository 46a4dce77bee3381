/*
 * Receives the comment view model the user chose to delete or edit.
 */
package com.renronix.listeners;

import com.renronix.viewmodels.CommentViewModel;

public interface CommentViewListener {

    void deleteCommentViewModel(CommentViewModel commentViewModel);
    void editCommentViewModel(CommentViewModel commentViewModel);

}
