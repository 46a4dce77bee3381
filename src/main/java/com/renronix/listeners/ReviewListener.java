package com.renronix.listeners;

import com.renronix.models.Shop;
import com.renronix.models.User;

/**
 * Callback interface for registering Review actions like edit,
 * delete, like, follow and bookmark.
 */
public interface ReviewListener
{

    /**
     * An edit reports only the review's list position and its new caption.
     */
    void successEditReviewAtIndex(int position, String caption);
    void successDeleteReviewAtIndex(int position);
    void didPushLikeButtonAtIndex(int index);
    /**
     * Follow and bookmark callbacks pass the affected user or shop with its list index.
     */
    void didPushFollowUserButtonAtIndex(User user, int index);
    void didPushBookMarkButtonAtIndex(Shop shop, int index);
    void didPushUnBookMarkButtonAtIndex(Shop shop, int index);

}
