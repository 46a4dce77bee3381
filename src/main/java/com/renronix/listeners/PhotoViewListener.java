package com.renronix.listeners;

import com.renronix.models.Photo;
import com.renronix.viewmodels.FeedPhotoViewModel;

/**
 * Callbacks for actions on a {@link FeedPhotoViewModel}
 */
public interface PhotoViewListener
{
    /**
     * Photos are identified by view model; only an edit also passes the photo and its rotation
     * angle.
     */
    void successEditPhotoAtIndex(FeedPhotoViewModel photoViewModel, Photo photo, int rotationAngle);
    void successDeletePhotoAtIndex(FeedPhotoViewModel photoViewModel);
    void didPushFollowUserButtonAtIndex(FeedPhotoViewModel photoViewModel);
    /**
     * Bookmark and unbookmark are separate callbacks rather than one toggle.
     */
    void didPushBookMarkButtonAtIndex(FeedPhotoViewModel photoViewModel);
    void didPushUnBookMarkButtonAtIndex(FeedPhotoViewModel photoViewModel);

}
