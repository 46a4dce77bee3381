package com.renronix.listeners;

import com.renronix.models.Photo;
import com.renronix.viewmodels.FeedPhotoViewModel;

/**
 * Callbacks for actions on a {@link FeedPhotoViewModel}
 */
public interface PhotoViewListener
{
    /**
     * Photos are identified by view model; only an edit also passes a position.
     */
    void successEditPhotoAtIndex(FeedPhotoViewModel photoViewModel, Photo photo, int position);
    void successDeletePhotoAtIndex(FeedPhotoViewModel photoViewModel);
    void didPushFollowUserButtonAtIndex(FeedPhotoViewModel photoViewModel);
    /**
     * Bookmark and unbookmark are separate callbacks rather than one toggle.
     */
    void didPushBookMarkButtonAtIndex(FeedPhotoViewModel photoViewModel);
    void didPushUnBookMarkButtonAtIndex(FeedPhotoViewModel photoViewModel);

}
