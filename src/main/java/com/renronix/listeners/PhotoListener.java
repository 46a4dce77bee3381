package com.renronix.listeners;

import com.renronix.models.Photo;
import com.renronix.models.Shop;
import com.renronix.models.User;

/**
 * Callback interface for registering Photo actions like edit
 * and delete.
 */
public interface PhotoListener
{
    /**
     * An edit passes the updated photo with its list position and its rotation angle.
     */
    void successEditPhotoAtIndex(Photo photo, int position, int rotationAngle);
    void successDeletePhotoAtIndex(int position);
    void didPushPhotoLikeButtonAtIndex(int index);
    /**
     * Follow and bookmark callbacks pass the affected user or shop with its list index.
     */
    void didPushFollowUserButtonAtIndex(User user, int index);
    void didPushBookMarkButtonAtIndex(Shop shop, int index);
    void didPushUnBookMarkButtonAtIndex(Shop shop, int index);

}
