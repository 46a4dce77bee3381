/*
 * Receives the post view model the user chose to delete or edit.
 */
package com.renronix.listeners;

import com.renronix.viewmodels.PostViewModel;

public interface PostViewListener {

    void deletePostViewModel(PostViewModel postViewModel);
    void editPostViewModel(PostViewModel postViewModel);

}
