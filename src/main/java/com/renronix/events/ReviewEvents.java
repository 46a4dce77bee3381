/*
 * Events for photos added to or removed from a review, each holding its data in public final
 * fields.
 */
package com.renronix.events;

import com.renronix.models.Photo;

public class ReviewEvents
{
    public static class ReviewPhotoAdded
    {
        public final String mReviewId;
        public final Photo mPhoto;

        /**
         * Takes the photo first and the review id second, the reverse of the field order.
         */
        public ReviewPhotoAdded(Photo photo, String reviewId)
        {
            mPhoto = photo;
            mReviewId = reviewId;
        }
    }

    public static class ReviewPhotoDeleted
    {
        public final Photo mPhoto;

        public ReviewPhotoDeleted(Photo photo)
        {
            mPhoto = photo;
        }
    }
}
