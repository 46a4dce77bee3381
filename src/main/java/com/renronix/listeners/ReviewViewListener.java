/*
 * Review callbacks keyed by the feed view model instead of a list index; only a successful edit
 * also passes the new caption.
 */
package com.renronix.listeners;

import com.renronix.viewmodels.FeedReviewViewModel;

public interface ReviewViewListener
{
    void successEditReviewAtIndex(FeedReviewViewModel reviewViewModel, String caption);
    void successDeleteReviewAtIndex(FeedReviewViewModel reviewViewModel);
    void didPushFollowUserButtonAtIndex(FeedReviewViewModel reviewViewModel);
    void didPushBookMarkButtonAtIndex(FeedReviewViewModel reviewViewModel);
    void didPushUnBookMarkButtonAtIndex(FeedReviewViewModel reviewViewModel);

}
