/*
 * Events about submissions. SubmitReview carries a WorkManager Data payload with flags, and the
 * other classes are empty markers told apart by type alone.
 */
package com.renronix.events;

import androidx.work.Data;

public class SubmissionEvents {

   public static class SubmitReview
    {
        public final Data data;
        public final Boolean showNotification, optionPhotoType;

        /**
         * The two-argument form defaults optionPhotoType to true. The Boolean wrappers can hold
         * null if null is passed.
         */
        public SubmitReview(Data data, Boolean showNotification)
        {
            this.data = data;
            this.showNotification = showNotification;
            this.optionPhotoType = true;
        }

        /**
         * Sets all three values as given, so optionPhotoType may be false here.
         */
        public SubmitReview(Data data, Boolean showNotification, Boolean optionPhotoType)
        {
            this.data = data;
            this.showNotification = showNotification;
            this.optionPhotoType = optionPhotoType;
        }
    }

    public static class PhotoRotated {}
    public static class HalalTipSubmitted {}
    public static class CheckInSubmitted {}
    public static class UpdateNewCouponCount {}
    public static class ReviewSubmitted {}
    public static class PointsEarned {}
    public static class MessageReceived {}
    public static class UpdatePendingReview {}
    public static class PhotoSubmitted {}
    public static class ShowTimePrayer {}
    public static class RemoveTimePrayer {}

}
