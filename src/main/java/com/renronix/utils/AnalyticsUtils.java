/*
 * Records user actions for analytics by building named events with string parameters and sending
 * them to Flurry, Firebase Analytics and the Facebook app events logger. Each static log method
 * picks an event name, adds fields read from a model object or its arguments through
 * FlurryBuilder, and calls send(), which also adds the signed-in user's nationality and country of
 * residence. Timed "process" events are opened with flurryEvent(...).logTimeEvent() and closed
 * with flurryEventEnd under the identical name, so the start call must come before the matching
 * end call. logCouponRead also reports each coupon read to the app's own server through CouponAPI
 * unless the configured API base URL contains "test". The class keeps no state between calls; user
 * details are read from UserSettings each time an event is sent.
 */
package com.renronix.utils;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renronix.AppApplication;
import com.renronix.Constants;
import com.renronix.models.Comment;
import com.renronix.models.Concierge;
import com.renronix.models.Country;
import com.renronix.models.Coupon;
import com.renronix.models.Mosque;
import com.renronix.models.News;
import com.renronix.models.Notification;
import com.renronix.models.Photo;
import com.renronix.models.Place;
import com.renronix.models.Post;
import com.renronix.models.Review;
import com.renronix.models.Shop;
import com.renronix.models.Tour;
import com.renronix.models.User;
import com.renronix.networking.CouponAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

/**
 * Holds only static helpers and two nested builders; every log call creates a new builder, fills
 * it and sends it, so no data carries over from one event to the next.
 */
public class AnalyticsUtils {
    /**
     * Compared against the processStatus argument of the add-process methods. Only
     * LOG_PROCESS_START is tested, so LOG_PROCESS_STOP, or any other string, takes the branch that
     * ends the timed event.
     */
    public static String LOG_PROCESS_START = "Start";
    public static String LOG_PROCESS_STOP = "Stop";

    /**
     * Outcome labels a caller can pass as the status argument of the add-process methods, which
     * send it under the "Status" key when the timed event ends.
     */
    public static String PROCESS_CANCELED = "Canceled";
    public static String PROCESS_ERROR = "Error";
    public static String PROCESS_SUCCEEDED = "Succeeded";

    /**
     * Built by string concatenation when the class loads, e.g. PROCESS_ERROR_FS is "Error
     * Foursquare" and PROCESS_SUCCEEDED_FS_ADDED is "Succeeded Foursquare Already Added".
     */
    public static String PROCESS_ERROR_FS = PROCESS_ERROR + " Foursquare";
    public static String PROCESS_SUCCEEDED_FS = PROCESS_SUCCEEDED + " Foursquare";
    public static String PROCESS_SUCCEEDED_FS_ADDED = PROCESS_SUCCEEDED + " Foursquare Already Added";


    // >>> Flurry ==========================================================================================================================================================================

    public static FlurryBuilder flurryEvent(String eventName) {
        // Starting point for every regular event in this class; nothing reaches any backend until
        // send() is called on the returned builder.
        return new FlurryBuilder(eventName);
    }
    public static FlurryBuilderEnd flurryEventEnd(String eventName) {
        // Ends a timed event. The name given here must match, character for character, the name
        // used with logTimeEvent when the event was started, or Flurry cannot pair the two.
        return new FlurryBuilderEnd(eventName);
    }

    public static void logPhotoButtonPosted(Shop shop) {
        // The shop id goes through String.valueOf, so the String overload of addParam is used.
        // Name and country are passed exactly as the shop returns them.
        flurryEvent("Photo Submitted")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Restaurant", shop.getName())
                .addParam("Restaurant country", shop.getCountry())
                .send();
    }

    public static void logPhotoCommentPosted(int restaurantID,int photoId,String commentText) {
        // The restaurant id comes first in the argument list and the photo id second, while
        // logPhotoCommentEdited and logPhotoCommentDeleted take the photo id first.
        flurryEvent("Photo Comment Posted")
                .addParam("Photo ID", String.valueOf(photoId))
                .addParam("Restaurant ID", String.valueOf(restaurantID))
                .addParam("Comment text",commentText)
                .send();
    }

    public static void logUserProfileViewedComment(Comment comment) {
        // Several methods below send this same "User Profile Viewed" event with the same "ID" and
        // "Display name" keys, each reading them from a different model, so reports cannot tell
        // which screen the view came from. This one reads the commenter's fields from the comment.
        flurryEvent("User Profile Viewed")
                .addParam("ID", String.valueOf(comment.userId))
                .addParam("Display name", comment.userDisplayName)
                .send();
    }
    public static void logUserProfileViewedPost(Post post) {
        // Same event as the comment variant, filled from the post author's id and display name.
        flurryEvent("User Profile Viewed")
                .addParam("ID", String.valueOf(post.userId))
                .addParam("Display name", post.userDisplayName)
                .send();
    }
    public static void logUserProfileViewedGeneral(User user) {
        // Same event filled straight from a User object, for callers that already hold the
        // profile.
        flurryEvent("User Profile Viewed")
                .addParam("ID", String.valueOf(user.getId()))
                .addParam("Display name", user.getDisplayName())
                .send();
    }
    public static void logUserProfileViewedReview(Review review) {
        // Returns without logging when the review has no user attached, because the id and display
        // name below are read through review.user.
        if(review.user == null) return;

        flurryEvent("User Profile Viewed")
                .addParam("ID", String.valueOf(review.user.getId()))
                .addParam("Display name", review.user.getDisplayName())
                .send();
    }
    public static void logUserProfilePhoto(Photo photo) {
        // Same guard as the review variant: a photo without a user produces no event at all.
        if(photo.user == null) return;

        flurryEvent("User Profile Viewed")
                .addParam("ID", String.valueOf(photo.user.getId()))
                .addParam("Display name", photo.user.getDisplayName())
                .send();
    }
    public static void logBannerTapped(News news) {
        // The slash keys are sent exactly as written. Firebase receives them with spaces turned
        // into underscores, so "News/ Coupon" arrives there as "News/_Coupon".
        flurryEvent("Banner Tap")
                .addParam("ID", String.valueOf(news.id))
                .addParam("News/Coupon Title", news.title)
                .addParam("News/ Coupon", news.type)
                .send();
    }
    public static void logMosqueAdded(Mosque mosque, String source) {
        // The source argument is passed through unchanged. If it is null, Flurry still receives
        // the key with a null value, but send() leaves it out of the Firebase and Facebook
        // bundles.
        flurryEvent("Mosque Added")
                .addParam("ID", String.valueOf(mosque.getId()))
                .addParam("Name", mosque.getName())
                .addParam("Restaurant Country", mosque.getCountry())
                .addParam("Source", source)
                .send();
    }

    public static void logMosqueViewed(Mosque mosque) {
        // Uses fixed key names; logPlaceViewed below builds its key names from the place type
        // instead.
        flurryEvent("Mosque Viewed")
                .addParam("ID", String.valueOf(mosque.getId()))
                .addParam("Mosque Name", mosque.getName())
                .addParam("Mosque Country", mosque.getCountry())
                .send();
    }

    public static void logMosqueMapViewed(Mosque mosque) {
        // Sends the mosque's id, name and country when its map is opened.
        flurryEvent("Mosque Map Viewed")
                .addParam("ID", String.valueOf(mosque.getId()))
                .addParam("Name", mosque.getName())
                .addParam("Mosque Country",mosque.getCountry())
                .send();
    }
    public static void logCheckInButtonCheck(Shop shop) {
        // Fires when a check-in is made at a shop and records its id, name and country.
        flurryEvent("Checked In")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Restaurant", shop.getName())
                .addParam("Restaurant country", shop.getCountry())
                .send();
    }
    public static void logShopUnbookmark(Shop shop,String source) {
        // Unlike logShopBookmark, this event carries no country, only id, name and source.
        flurryEvent("Restaurant Unbookmarked")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Name", shop.getName())
                .addParam("Source",source)
                .send();
    }

    public static void logShopBookmark(Shop shop,String source) {
        // Adds "Restaurant Country" on top of the fields that the unbookmark event sends.
        flurryEvent("Restaurant Bookmarked")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Name", shop.getName())
                .addParam("Source",source)
                .addParam("Restaurant Country",shop.getCountry())
                .send();
    }

    public static void logShopPhoneCalled(Shop shop) {
        // Sends only the shop id and name; compare logShopPhoneViewed, which uses the same two
        // keys.
        flurryEvent("Restaurant Phone Called")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Name", shop.getName())
                .send();
    }

    public static void logShopPhoneViewed(Shop shop) {
        // Sends the same two keys as logShopPhoneCalled, under a different event name.
        flurryEvent("Restaurant Phone Viewed")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Name", shop.getName())
                .send();
    }

    public static void logShopMapViewed(Shop shop) {
        // Records the map view with id, name and country under fixed keys; logPlaceMapViewed
        // builds type-based keys instead.
        flurryEvent("Restaurant Map Viewed")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Name", shop.getName())
                .addParam("Restaurant Country",shop.getCountry())
                .send();
    }

    public static void logHalalTipsButtonTapped(Shop shop) {
        // Sends the shop id and name under the key "Restaurant".
        flurryEvent("Submit Halal Tips Button Tapped")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Restaurant", shop.getName())
                .send();
    }

    public static void logShopAdded(Shop shop,String source) {
        // Uses fixed keys; logPlaceAdded sends the same kind of data under keys that begin with
        // the place type.
        flurryEvent("Restaurant Added")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Name", shop.getName())
                .addParam("Restaurant Country", shop.getCountry())
                .addParam("Source", source)
                .send();
    }

    public static void logShopViewed(Shop shop) {
        // The country goes through String.valueOf. If getCountry returns a null reference, it is
        // sent as the text "null", so the key stays present in all three backends instead of being
        // dropped from Firebase and Facebook.
        flurryEvent("Restaurant Viewed")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Restaurant country", String.valueOf(shop.getCountry()))
                .addParam("Name", shop.getName())
                .send();
    }
    public static void logShopClaimButtonTapped(Shop shop) {
        // Same three fields and the same String.valueOf handling as logShopViewed.
        flurryEvent("Claim This Restaurant Tapped")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Restaurant country", String.valueOf(shop.getCountry()))
                .addParam("Name", shop.getName())
                .send();
    }
    public static void logSimilarShopViewed(Shop shop){
        // Same field set as logShopViewed, sent under its own event name.
        flurryEvent("Similar Restaurant Viewed")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Restaurant country", String.valueOf(shop.getCountry()))
                .addParam("Name", shop.getName())
                .send();
    }
    public static void logReviewCommentEdited(Review review) {
        // Although this concerns a review comment, every field comes from the Review itself: its
        // id, its shop name and its text.
        flurryEvent("Review Comment Edited")
                .addParam("ID", String.valueOf(review.id))
                .addParam("Restaurant", review.shopName)
                .addParam("Review text", review.text)
                .send();
    }

    public static void logReviewCommentDeleted(Review review) {
        // Same review-level fields as the edit event.
        flurryEvent("Review Comment Deleted")
                .addParam("ID", String.valueOf(review.id))
                .addParam("Restaurant", review.shopName)
                .addParam("Review text", review.text)
                .send();
    }

    public static void logNewsCommentEdited(News news) {
        // Sends the news item's id, title and type; the comment's own fields are not included.
        flurryEvent("News Comment Edited")
                .addParam("ID", String.valueOf(news.id))
                .addParam("Title", news.title)
                .addParam("Type", news.type)
                .send();
    }

    public static void logNewsCommentDeleted(News news) {
        // Same three news fields as the edit event.
        flurryEvent("News Comment Deleted")
                .addParam("ID", String.valueOf(news.id))
                .addParam("Title", news.title)
                .addParam("Type", news.type)
                .send();
    }

    public static void logNewsCommentLiked(Comment comment) {
        // comment.id and comment.reviewId are passed without conversion, so their declared types
        // choose the String or int overload of addParam; either way the stored value is a string.
        flurryEvent("News Comment Liked")
                .addParam("ID", comment.id)
                .addParam("Review ID", comment.reviewId)
                .addParam("Comment text", comment.commentText)
                .send();
    }

    public static void logNewsCommentUnliked(Comment comment) {
        // Mirror of logNewsCommentLiked with the same three keys.
        flurryEvent("News Comment Unliked")
                .addParam("ID", comment.id)
                .addParam("Review ID", comment.reviewId)
                .addParam("Comment text", comment.commentText)
                .send();
    }

    public static void logShopInCouponTapped(Shop shop) {
        // Fires when a shop listed inside a coupon is tapped, with its id and name.
        flurryEvent("Restaurants In Coupon Tapped")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Restaurant", shop.getName())
                .send();
    }

    public static void logCouponRead(Coupon coupon, String source) {
        // Writes to two places: the Flurry/Firebase/Facebook event is always sent, and the
        // server-side read metric is sent only under the condition below.
        flurryEvent("Coupons Read")
                .addParam("ID", String.valueOf(coupon.getId()))
                .addParam("Title", coupon.getTitle())
                .send();

        // Leaves out the server metric whenever the configured API base URL contains "test", so
        // read counts only reach non-test endpoints.
        if (!Constants.API_BASE_URL.contains("test")) {
            // Four entries: the coupon id as a string, the current user id read from UserSettings
            // at the moment of the call, a fixed "android" medium, and the caller's source.
            HashMap<String, String> metric = new HashMap<>();
            metric.put("coupon_id", String.valueOf(coupon.getId()));
            metric.put("user_id", UserSettings.getUserId());
            metric.put("medium", "android");
            metric.put("source", source);

            // A new request object is built for each read and started at once. This method keeps
            // no reference to it and does not look at its result.
            new CouponAPI.Read(metric).start();
        }
    }

    public static void logExplorePopularPageShopTapped(Shop shop) {
        // Sends the tapped shop's id and name from the popular list on the explore page.
        flurryEvent("Explore Page Popular Restaurant Tap")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Restaurant", shop.getName())
                .send();
    }

    public static void logExploreRPhotoUnliked(Photo photo) {
        // Skips the event when the photo has no shop, because the shop name is read through
        // photo.shop.
        if(photo.shop == null) return;

        flurryEvent("Photo Unliked")
                .addParam("ID", String.valueOf(photo.id))
                .addParam("Restaurant", photo.shop.getName())
                .send();
    }

    public static void logExploreRPhotoLiked(Photo photo) {
        // Same shop guard as the unlike event; the photo id and shop name are recorded.
        if(photo.shop == null) return;

        flurryEvent("Photo Liked")
                .addParam("ID", String.valueOf(photo.id))
                .addParam("Restaurant", photo.shop.getName())
                .send();
    }

    public static void logUserUnfollowed(User user, String source) {
        // Sends the id, display name and source of the user who was unfollowed.
        flurryEvent("User Unfollowed")
                .addParam("ID", String.valueOf(user.getId()))
                .addParam("Display name", user.getDisplayName())
                .addParam("Source", source)
                .send();
    }

    public static void logUserFollowed(User user, String source) {
        // Same fields as logUserUnfollowed, under the "User Followed" event.
        flurryEvent("User Followed")
                .addParam("ID", String.valueOf(user.getId()))
                .addParam("Display name", user.getDisplayName())
                .addParam("Source", source)
                .send();
    }

    public static void logNearbyRestaurantNameTapped(Shop shop) {
        // Sends the id and name of a restaurant tapped in the nearby view.
        flurryEvent("Restaurant Name (Nearby) Tapped")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Restaurant Name", shop.getName())
                .send();
    }

    public static void logNearbyMosqueNameTapped(Mosque mosque) {
        // Sends the id and name of a mosque tapped in the nearby view.
        flurryEvent("Mosque Name (Nearby) Tapped")
                .addParam("ID", String.valueOf(mosque.getId()))
                .addParam("Mosque Name", mosque.getName())
                .send();
    }

    public static void logNewsRead(News news) {
        // news.id is passed without String.valueOf, unlike the other news methods, so the addParam
        // overload depends on the declared type of id.
        flurryEvent("News Read")
                .addParam("ID", news.id)
                .addParam("Title", news.title)
                .addParam("Type", news.type)
                .send();
    }

    public static void logNewsCommentRead(News news) {
        // Sends the event named "News Comment Posted" with the news id, title and type.
        flurryEvent("News Comment Posted")
                .addParam("ID", String.valueOf(news.id))
                .addParam("Title", news.title)
                .addParam("Type", news.type)
                .send();
    }

    public static void logNewsShared(News news) {
        // Same three news fields, under the "News Shared" event.
        flurryEvent("News Shared")
                .addParam("ID", String.valueOf(news.id))
                .addParam("Title", news.title)
                .addParam("Type", news.type)
                .send();
    }

    public static void logNewsUnliked(News news) {
        // Same three news fields, under "News Unliked".
        flurryEvent("News Unliked")
                .addParam("ID", String.valueOf(news.id))
                .addParam("Title", news.title)
                .addParam("Type", news.type)
                .send();
    }

    public static void logNewsLiked(News news) {
        // Same three news fields, under "News Liked".
        flurryEvent("News Liked")
                .addParam("ID", String.valueOf(news.id))
                .addParam("Title", news.title)
                .addParam("Type", news.type)
                .send();
    }

    public static void logUserProfileViewedNotification(Notification notification) {
        // Reads notification.targetUser with no null check, so callers must pass a notification
        // whose targetUser is set.
        flurryEvent("User Profile Viewed")
                .addParam("ID", String.valueOf(notification.targetUser.getId()))
                .addParam("Display name", notification.targetUser.getDisplayName())
                .send();
    }

    public static void logPhotoShareButtonTapped(Photo photo) {
        // Requires a shop on the photo; otherwise the method sends nothing.
        if(photo.shop == null) return;

        flurryEvent("Photo Share Button Tapped")
                .addParam("ID", String.valueOf(photo.id))
                .addParam("Restaurant", photo.shop.getName())
                .send();
    }

    public static void logPhotoEdited(Photo photo) {
        // Same shop guard; the photo id and shop name are recorded.
        if(photo.shop == null) return;

        flurryEvent("Photo Edited")
                .addParam("ID", String.valueOf(photo.id))
                .addParam("Restaurant", photo.shop.getName())
                .send();
    }

    public static void logPhotoCommentEdited(int photoId,int restaurantID,String restaurantName) {
        // The caller supplies plain values instead of model objects, with the photo id first, then
        // the restaurant id and name.
        flurryEvent("Photo Comment Edited")
                .addParam("Photo ID", String.valueOf(photoId))
                .addParam("Restaurant ID", String.valueOf(restaurantID))
                .addParam("Restaurant", restaurantName)
                .send();
    }

    public static void logPhotoCommentDeleted(int photoId,int restaurantID,String restaurantName) {
        // Same argument order and keys as logPhotoCommentEdited.
        flurryEvent("Photo Comment Deleted")
                .addParam("Photo ID", String.valueOf(photoId))
                .addParam("Restaurant ID", String.valueOf(restaurantID))
                .addParam("Restaurant", restaurantName)
                .send();
    }

    public static void logPhotoCommentLiked(Comment comment) {
        // Passes the comment fields unconverted, like the news comment like event.
        flurryEvent("Photo Comment Liked")
                .addParam("ID", comment.id)
                .addParam("Review ID", comment.reviewId)
                .addParam("Comment text", comment.commentText)
                .send();
    }

    public static void logPhotoCommentUnliked(Comment comment) {
        // Mirror of logPhotoCommentLiked with the same three keys.
        flurryEvent("Photo Comment Unliked")
                .addParam("ID", comment.id)
                .addParam("Review ID", comment.reviewId)
                .addParam("Comment text", comment.commentText)
                .send();
    }

    public static void logPhotoPopUpMenuTapped(Photo photo) {
        // Sends nothing when the photo has no shop attached.
        if(photo.shop == null) return;

        flurryEvent("Photo Pop Up Menu Tapped")
                .addParam("ID", String.valueOf(photo.id))
                .addParam("Restaurant", photo.shop.getName())
                .addParam("", photo.caption)
                .send();
    }

    public static void logPhotoDeleted(Photo photo) {
        // Same shop guard as the other photo events.
        if(photo.shop == null) return;

        flurryEvent("Photo Deleted")
                .addParam("ID", String.valueOf(photo.id))
                .addParam("Restaurant", photo.shop.getName())
                .send();
    }

    public static void logReviewPosted(Shop shop,String reviewText,String socialMedia) {
        // Records the shop id, name and country together with the review text and the socialMedia
        // value exactly as given.
        flurryEvent("Review Posted")
                .addParam("Restaurant ID", String.valueOf(shop.getId()))
                .addParam("Restaurant", shop.getName())
                .addParam("Restaurant country",shop.getCountry())
                .addParam("Review text",reviewText)
                .addParam("Social media", socialMedia)
                .send();
    }
    public static void logReviewPostButtonTapped(Shop shop,String reviewText) {
        // Sent when the post button is tapped, with the shop id under the plain "ID" key instead
        // of "Restaurant ID".
        flurryEvent("Review Post Button Tapped")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Restaurant", shop.getName())
                .addParam("Review text",reviewText)
                .send();
    }
    public static void logReviewDetailsViewed(Review review) {
        // review.shop supplies the id and country, so the event is skipped without it. The
        // restaurant name comes from review.shopName, not from review.shop.
        if(review.shop == null) return;

        flurryEvent("Review Details Viewed")
                .addParam("ID", review.id)
                .addParam("Restaurant ID", String.valueOf(review.shop.getId()))
                .addParam("Restaurant", review.shopName)
                .addParam("Restaurant country",review.shop.getCountry())
                .addParam("Review text", review.text)
                .send();
    }
    public static void logReviewShareButtonTapped(Review review) {
        // Sends the same event name and keys as logReviewHolderShareButtonTapped, so reports
        // cannot tell the two entry points apart.
        if(review.shop == null) return;

        flurryEvent("Review Share Button Tapped")
                .addParam("ID", String.valueOf(review.id))
                .addParam("Restaurant ID", String.valueOf(review.shop.getId()))
                .addParam("Restaurant", review.shopName)
                .addParam("Review text", review.text)
                .send();
    }
    public static void logReviewHolderShareButtonTapped(Review review) {
        // Identical body to logReviewShareButtonTapped, reached from a different caller.
        if(review.shop == null) return;

        flurryEvent("Review Share Button Tapped")
                .addParam("ID", String.valueOf(review.id))
                .addParam("Restaurant ID", String.valueOf(review.shop.getId()))
                .addParam("Restaurant", review.shopName)
                .addParam("Review text", review.text)
                .send();
    }
    public static void logReviewPopUpMenuTapped(Review review) {
        // Has no shop guard because it reads only fields stored on the review itself.
        flurryEvent("Review Pop Up Menu Tapped")
                .addParam("ID", String.valueOf(review.id))
                .addParam("Restaurant", review.shopName)
                .addParam("Review text",review.text)
                .send();
    }
    public static void logReviewDeleted(Review review) {
        // Skipped when the review has no shop, since the shop id is read through review.shop.
        if(review.shop == null) return;

        flurryEvent("Review Deleted")
                .addParam("ID", String.valueOf(review.id))
                .addParam("Restaurant ID", String.valueOf(review.shop.getId()))
                .addParam("Restaurant", review.shopName)
                .addParam("Review text", review.text)
                .send();
    }
    public static void logReviewEdited(Review review) {
        // Same shop guard and the same four fields as the delete event.
        if(review.shop == null) return;

        flurryEvent("Review Edited")
                .addParam("ID", String.valueOf(review.id))
                .addParam("Restaurant ID", String.valueOf(review.shop.getId()))
                .addParam("Restaurant", review.shopName)
                .addParam("Review text", review.text)
                .send();
    }
    public static void logReviewLike(Review review) {
        // Same shop guard; the like is recorded with review id, shop id, shop name and text.
        if(review.shop == null) return;

        flurryEvent("Review Liked")
                .addParam("ID", String.valueOf(review.id))
                .addParam("Restaurant ID", String.valueOf(review.shop.getId()))
                .addParam("Restaurant", review.shopName)
                .addParam("Review text", review.text)
                .send();
    }
    public static void logReviewUnlike(Review review) {
        // Does not return early when the shop is missing. It sends a null "Restaurant ID", which
        // Flurry receives inside its map while send() leaves it out of the Firebase and Facebook
        // bundles.
        flurryEvent("Review Unliked")
                .addParam("ID", String.valueOf(review.id))
                .addParam("Restaurant ID", review.shop != null ? String.valueOf(review.shop.getId()) : null)
                .addParam("Restaurant", review.shopName)
                .addParam("Review text", review.text)
                .send();
    }
    public static void logReviewCommentPosted(Review review) {
        // Records the review's own id, shop name and text when a comment is posted on it.
        flurryEvent("Review Comment Posted")
                .addParam("ID", String.valueOf(review.id))
                .addParam("Restaurant", review.shopName)
                .addParam("Review text", review.text)
                .send();
    }
    public static void logReviewCommentUnliked(Comment comment) {
        // Both ids go through String.valueOf here, unlike the news and photo comment events.
        flurryEvent("Review Comment Unliked")
                .addParam("ID", String.valueOf(comment.id))
                .addParam("Review ID", String.valueOf(comment.reviewId))
                .addParam("Comment text", comment.commentText)
                .send();
    }
    public static void logReviewCommentLiked(Comment comment) {
        // Same conversion and keys as logReviewCommentUnliked.
        flurryEvent("Review Comment Liked")
                .addParam("ID", String.valueOf(comment.id))
                .addParam("Review ID", String.valueOf(comment.reviewId))
                .addParam("Comment text", comment.commentText)
                .send();
    }

    public static void logShopSearch(String keyword, String sort) {
        // String.valueOf turns a null keyword or sort into the text "null", so both keys are
        // always sent to every backend.
        flurryEvent("Restaurant Searched")
                .addParam("Keyword", String.valueOf(keyword))
                .addParam("Sort", String.valueOf(sort))
                .send();

    }
    public static void logShopSearchByTrainStation(String stationName, String keyword,String sort) {
        // There is no String.valueOf here, so a null station, keyword or sort reaches Flurry as
        // null and is dropped from Firebase and Facebook.
        flurryEvent("Restaurant Searched By Train Station")
                .addParam("Station name", stationName)
                .addParam("Keyword", keyword)
                .addParam("Sort", sort)
                .send();

    }

    public static void logMosqueSearch(String keyword, String sort) {
        // Uses the same null-to-"null" conversion as logShopSearch.
        flurryEvent("Mosque Searched")
                .addParam("Keyword", String.valueOf(keyword))
                .addParam("Sort", String.valueOf(sort))
                .send();

    }

    public static void logMosquePostAdded(Mosque mosque, String postText) {
        // The key names differ between the three mosque post events: this one uses "Mosque ID",
        // edit uses "ID", and delete uses "Mosque" for the name.
        flurryEvent("Mosque Post Added")
                .addParam("Mosque ID", String.valueOf(mosque.getId()))
                .addParam("Mosque Name", String.valueOf(mosque.getName()))
                .addParam("Post text",String.valueOf(postText))
                .send();
    }

    public static void logMosquePostEdited(Mosque mosque, String postText) {
        // Converts every value with String.valueOf, so nulls arrive as "null".
        flurryEvent("Mosque Post Edited")
                .addParam("ID", String.valueOf(mosque.getId()))
                .addParam("Mosque Name", String.valueOf(mosque.getName()))
                .addParam("Post text",String.valueOf(postText))
                .send();
    }

    public static void logMosquePostDeleted(Mosque mosque, String postText) {
        // The name goes under "Mosque" rather than "Mosque Name".
        flurryEvent("Mosque Post Deleted")
                .addParam("ID", String.valueOf(mosque.getId()))
                .addParam("Mosque", String.valueOf(mosque.getName()))
                .addParam("Post text",String.valueOf(postText))
                .send();
    }

    public static void logNearbyMosqueViewed(Mosque mosque) {
        // Sends the id and name of a mosque viewed from the nearby list.
        flurryEvent("Nearby Mosque Viewed")
                .addParam("ID", String.valueOf(mosque.getId()))
                .addParam("Mosque Name", String.valueOf(mosque.getName()))
                .send();
    }

    public static void logNearbyShopViewed(Shop shop) {
        // Sends the id and name of a restaurant viewed from the nearby list, converted with
        // String.valueOf.
        flurryEvent("Nearby Restaurant Viewed")
                .addParam("ID", String.valueOf(shop.getId()))
                .addParam("Restaurant Name", String.valueOf(shop.getName()))
                .send();
    }
    public static void logPeopleSearch(String keyword) {
        // A null keyword is sent as "null" because of String.valueOf.
        flurryEvent("People Searched")
                .addParam("Keyword", String.valueOf(keyword))
                .send();

    }
    public static void logUserRegistered(String type){
        // The registration type is stored as given.
        flurryEvent("User Registered")
                .addParam("Type",type)
                .send();
    }
    public static void logUserProfileViewedUserDetail() {
        // Reads the id and display name of the current user from UserSettings when it is called,
        // instead of taking them as arguments.
        flurryEvent("User Profile Viewed")
                .addParam("ID", UserSettings.getUserId())
                .addParam("Display name", UserSettings.getDisplayName())
                .send();
    }

    public static void logOtherCheckInButtonViewed(User user) {
        // Records whose check-ins were viewed, with the user's name under the key "User".
        flurryEvent("Other Users Check In Viewed")
                .addParam("ID", String.valueOf(user.getId()))
                .addParam("User", user.getDisplayName())
                .send();
    }
    public static void logHalalTipsSubmitted(String restaurantName,String restaurantCountry,String fromScreen) {
        // Every value is passed as given, so null arguments reach only Flurry.
        flurryEvent("Halal Tips Submitted")
                .addParam("Restaurant Name",restaurantName)
                .addParam("Restaurant country",restaurantCountry)
                .addParam("From Screen",fromScreen)
                .send();
    }
    public static void logHalalTipAdded(String restaurantName,String restaurantCountry,String choice,String fromScreen) {
        // Adds the chosen tip option to the restaurant and screen fields.
        flurryEvent("Halal Tip Added")
                .addParam("Restaurant Name",restaurantName)
                .addParam("Restaurant country",restaurantCountry)
                .addParam("Choice",choice)
                .addParam("From Screen",fromScreen)
                .send();
    }
    public static void logHalalTipRemoved(String restaurantName,String restaurantCountry,String choice,String fromScreen) {
        // Same four fields as logHalalTipAdded, under the removal event.
        flurryEvent("Halal Tip Removed")
                .addParam("Restaurant Name",restaurantName)
                .addParam("Restaurant country",restaurantCountry)
                .addParam("Choice",choice)
                .addParam("From Screen",fromScreen)
                .send();
    }
    public static void logExplorePhotoViewed(Photo photo) {
        // Requires a shop; the photo id is passed without conversion and stored through whichever
        // addParam overload its type selects.
        if(photo.shop == null) return;

        flurryEvent("Photo Viewed")
                .addParam("Shop ID", String.valueOf(photo.shop.getId()))
                .addParam("Restaurant", photo.shop.getName())
                .addParam("", photo.caption)
                .addParam("Photo ID", photo.id)
                .send();
    }

    public static void logExploreListViewed(String title) {
        // Records only the title of the explore list.
        flurryEvent("Explore List Viewed")
                .addParam("Title", title)
                .send();
    }

    public static void logSelectedCountry(Country country) {
        // Pairs the current user id from UserSettings with the name of the chosen country.
        flurryEvent("Country selector selected")
                .addParam("User ID", UserSettings.getUserId())
                .addParam("Selected Country Code", country.getName())
                .send();
    }

    public static void logAddPhotoButtonTapped() {
        // A parameterless event can still arrive with parameters, because send() adds
        // "Nationality" and "Lives in" for signed-in users.
        flurryEvent("Add Photo Button Tapped")
                .send();
    }

    public static void logFeedButtonTapped() {
        // Plain tap event with no parameters of its own.
        flurryEvent("Feed Tapped")
                .send();
    }

    public static void logNearbyButtonTapped() {
        flurryEvent("Nearby Tapped")
                .send();
    }

    public static void logViewInAgodaTapped() {
        // Sends no parameters of its own; only the profile fields that send() may add.
        flurryEvent("View In Agoda Tapped")
                .send();
    }

    public static void logMosqueToolBarTapped() {
        flurryEvent("Mosques (on toolbar) Tapped")
                .send();
    }

    public static void logRankingToolBarTapped() {
        // Plain toolbar tap event.
        flurryEvent("Ranking (on toolbar) Tapped")
                .send();
    }

    public static void logToolBarCouponTapped() {
        flurryEvent("Coupons (on toolbar) Tapped")
                .send();
    }

    public static void logExploreButtonTapped() {
        flurryEvent("Explore Button Tapped")
                .send();
    }
    public static void logCheckInButtonTapped() {
        // Plain tap event with no arguments.
        flurryEvent("Check In button tapped")
                .send();
    }

    public static void logMyCheckInTapped() {
        flurryEvent("My Check Ins tapped")
                .send();
    }
    public static void logListViewIconTapped() {
        // The event name includes the parenthesised text exactly as written.
        flurryEvent("List viewed (List Icon Tapped)")
                .send();
    }
    public static void logNearbyRestaurantIconTapped() {
        flurryEvent("Nearby Restaurant Icon Tapped")
                .send();
    }
    public static void logNearbyMosqueIconTapped() {
        flurryEvent("Nearby Mosque Icon Tapped")
                .send();
    }
    public static void logNearbySearchHereButtonTapped() {
        // Plain tap event; Firebase receives the name with underscores in place of spaces.
        flurryEvent("Nearby Search Here Button Tapped")
                .send();
    }

    public static void logAllFeedButtonTapped() {
        flurryEvent("All Feed Tapped")
                .send();
    }
    public static void logMyFeedButtonTapped() {
        flurryEvent("My Feed Tapped")
                .send();
    }
    public static void logReceiptCalendarButtonTapped() {
        // Plain tap event with no parameters of its own.
        flurryEvent("Receipt Calendar Tapped")
                .send();
    }
    public static void logReceiptListButtonTapped() {
        flurryEvent("Receipt List Tapped")
                .send();
    }

    public static void logSignupOneNextButtonTapped() {
        // The three sign-up step events differ only in name; the third is sent as "Sign Up 3 Done
        // Button Tapped".
        flurryEvent("Sign Up 1 Next Button Tapped")
                .send();
    }
    public static void logSignupTwoNextButtonTapped() {
        flurryEvent("Sign Up 2 Next Button Tapped")
                .send();
    }

    public static void logSignupThreeNextButtonTapped() {
        flurryEvent("Sign Up 3 Done Button Tapped")
                .send();
    }

    public static void logWelcomeScreenSkipped() {
        // Plain event with no parameters of its own.
        flurryEvent("Welcome Screen Skipped")
                .send();
    }

    public static void logLogInButtonTapped() {
        // Plain tap event.
        flurryEvent("Log In Button Tapped")
                .send();
    }

    public static void logSignUpButtonTapped() {
        flurryEvent("Sign Up Button Tapped")
                .send();
    }

    /**
     * Opens or closes the timed event "Mosque Add Process". fromScreen is recorded only when it
     * opens and status only when it closes, so the unused argument may be anything on the other
     * call.
     */
    public static void logMosqueAddProcess( String processStatus, String fromScreen, String status) {
        // processStatus must not be null, because equals is called on it.
        if(processStatus.equals(LOG_PROCESS_START)) {
            // logTimeEvent makes send() take the Flurry-only branch, so Firebase and Facebook
            // receive nothing when the process starts.
            flurryEvent("Mosque Add Process")
                    .addParam("From Screen", fromScreen)
                    .logTimeEvent()
                    .send();
        } else {
            // Ends the timer opened under the same name. An end with no prior start is still
            // passed to Flurry unchanged.
            flurryEventEnd("Mosque Add Process")
                    .addParam("Status", status)
                    .send();
        }
    }
    /**
     * Same start/stop pattern as logMosqueAddProcess, for the event "Restaurant Add Process".
     */
    public static void logShopAddProcess(String processStatus, String fromScreen, String status) {
        // Like the mosque variant, this calls equals on processStatus, so a null value cannot be
        // passed.
        if(processStatus.equals(LOG_PROCESS_START)) {
            flurryEvent("Restaurant Add Process")
                    .addParam("From Screen", fromScreen)
                    .logTimeEvent()
                    .send();
        } else {
            // The status reaches Flurry only; FlurryBuilderEnd does not write to Firebase or
            // Facebook.
            flurryEventEnd("Restaurant Add Process")
                    .addParam("Status", status)
                    .send();
        }
    }
    /**
     * Generic version of the two methods above, driven by the place type string; placeType must
     * not be null, because several calls are made on it.
     */
    public static void logPlaceAddProcess(String processStatus, String placeType) {
        // Event name is capitalizeFirstCharacter(placeType) + " Add Process", replaced by the
        // literal "Restaurant Add Process" when placeType is exactly "Restaurant".
        String eventName = StringUtils.capitalizeFirstCharacter(placeType) + " Add Process";
        if(placeType.equals("Restaurant")) eventName = "Restaurant Add Process";
        // Both strings join placeType directly to the suffix with no separator, e.g. "Restaurant"
        // gives "RestaurantFrom Screen" and "RestaurantStatus".
        String fromScreenKey = placeType + "From Screen";
        String statusKey = placeType + "Status";

        if(processStatus.equals(LOG_PROCESS_START)) {
            flurryEvent(eventName)
                    .addParam("From Screen", fromScreenKey)
                    .logTimeEvent()
                    .send();
        } else {
            flurryEventEnd(eventName)
                    .addParam("Status", statusKey)
                    .send();
        }
    }

    /**
     * For type "Restaurant" this sends "Restaurant Offline Saved" with the keys "RestaurantID",
     * "RestaurantName" and "RestaurantCountry"; the country value comes from getCountryCode.
     */
    public static void logPlaceOflineSaved(Place place) {
        // Other types get their first character capitalised by StringUtils before " Offline Saved"
        // is appended.
        String eventName = StringUtils.capitalizeFirstCharacter(place.getType()) + " Offline Saved";
        if(place.getType().equals("Restaurant")) eventName = "Restaurant Offline Saved";
        String idKey = place.getType() + "ID";
        String nameKey = place.getType() + "Name";
        String countryKey = place.getType() + "Country";

        flurryEvent(eventName)
                .addParam(idKey, place.getId())
                .addParam(nameKey, place.getName())
                .addParam(countryKey, place.getCountryCode())
                .send();
    }

    /**
     * Type-driven counterpart of logShopViewed and logMosqueViewed: key names begin with the type,
     * e.g. "RestaurantID" instead of "ID".
     */
    public static void logPlaceViewed(Place place) {
        String eventName = StringUtils.capitalizeFirstCharacter(place.getType()) + " Viewed";
        // The exact "Restaurant" type keeps the literal event name "Restaurant Viewed", which is
        // also what logShopViewed sends.
        if(place.getType().equals("Restaurant")) eventName = "Restaurant Viewed";
        String idKey = place.getType() + "ID";
        String nameKey = place.getType() + "Name";
        String countryKey = place.getType() + "Country";

        flurryEvent(eventName)
                .addParam(idKey, place.getId())
                .addParam(nameKey, place.getName())
                .addParam(countryKey, place.getCountryCode())
                .send();
    }

    /**
     * Builds the same three type-prefixed keys as the other place events, plus a fourth key, e.g.
     * "RestaurantSource", for the source argument.
     */
    public static void logPlaceAdded(Place place, String source) {
        String eventName = StringUtils.capitalizeFirstCharacter(place.getType()) + " Added";
        if(place.getType().equals("Restaurant")) eventName = "Restaurant Added";
        String idKey = place.getType() + "ID";
        String nameKey = place.getType() + "Name";
        String countryKey = place.getType() + "Country";
        String sourceKey = place.getType() + "Source";

        flurryEvent(eventName)
                .addParam(idKey, place.getId())
                .addParam(nameKey, place.getName())
                .addParam(countryKey, place.getCountryCode())
                .addParam(sourceKey, source)
                .send();
    }

    /**
     * For type "Restaurant" this sends the event "Restaurant Map Viewed", the same name
     * logShopMapViewed uses, but under the keys "RestaurantID", "RestaurantName" and
     * "RestaurantCountry".
     */
    public static void logPlaceMapViewed(Place place) {
        String eventName = StringUtils.capitalizeFirstCharacter(place.getType()) + " Map Viewed";
        if(place.getType().equals("Restaurant")) eventName = "Restaurant Map Viewed";
        String idKey = place.getType() + "ID";
        String nameKey = place.getType() + "Name";
        String countryKey = place.getType() + "Country";

        flurryEvent(eventName)
                .addParam(idKey, place.getId())
                .addParam(nameKey, place.getName())
                .addParam(countryKey, place.getCountryCode())
                .send();
    }

    /**
     * Event name is the capitalised type + " Nearby Shop Viewed"; keys follow the same type-prefix
     * rule as the other place events.
     */
    public static void logPlaceNearbyShopViewed(Place place) {
        String eventName = StringUtils.capitalizeFirstCharacter(place.getType()) + " Nearby Shop Viewed";
        if(place.getType().equals("Restaurant")) eventName = "Restaurant Nearby Shop Viewed";
        String idKey = place.getType() + "ID";
        String nameKey = place.getType() + "Name";
        String countryKey = place.getType() + "Country";

        flurryEvent(eventName)
                .addParam(idKey, place.getId())
                .addParam(nameKey, place.getName())
                .addParam(countryKey, place.getCountryCode())
                .send();
    }

    /**
     * The post text goes under a type-prefixed key, e.g. "RestaurantPost text"; Firebase receives
     * it as "RestaurantPost_text".
     */
    public static void logPlacePostAdded(Place place, String postText) {
        String eventName = StringUtils.capitalizeFirstCharacter(place.getType()) + " Post Added";
        if(place.getType().equals("Restaurant")) eventName = "Restaurant Post Added";
        String idKey = place.getType() + "ID";
        String nameKey = place.getType() + "Name";
        String postTextKey = place.getType() + "Post text";

        flurryEvent(eventName)
                .addParam(idKey, place.getId())
                .addParam(nameKey, place.getName())
                .addParam(postTextKey, postText)
                .send();
    }


    /**
     * Same key construction as logPlacePostAdded, with " Post Deleted" as the event suffix.
     */
    public static void logPlacePostDeleted(Place place, String postText) {
        String eventName = StringUtils.capitalizeFirstCharacter(place.getType()) + " Post Deleted";
        if(place.getType().equals("Restaurant")) eventName = "Restaurant Post Deleted";
        String idKey = place.getType() + "ID";
        String nameKey = place.getType() + "Name";
        String postTextKey = place.getType() + "Post text";

        flurryEvent(eventName)
                .addParam(idKey, place.getId())
                .addParam(nameKey, place.getName())
                .addParam(postTextKey, postText)
                .send();
    }

    /**
     * Same key construction as logPlacePostAdded, with " Post Edited" as the event suffix.
     */
    public static void logPlacePostEdited(Place place, String postText) {
        String eventName = StringUtils.capitalizeFirstCharacter(place.getType()) + " Post Edited";
        if(place.getType().equals("Restaurant")) eventName = "Restaurant Post Edited";
        String idKey = place.getType() + "ID";
        String nameKey = place.getType() + "Name";
        String postTextKey = place.getType() + "Post text";

        flurryEvent(eventName)
                .addParam(idKey, place.getId())
                .addParam(nameKey, place.getName())
                .addParam(postTextKey, postText)
                .send();
    }

    /**
     * The tour id and country go through String.valueOf, so a null country is sent as "null".
     */
    public static void logTourViewed(Tour tour) {
        flurryEvent("Experience Tour Viewed")
            .addParam("ID", String.valueOf(tour.getId()))
            .addParam("Country", String.valueOf(tour.getCountry()))
            .addParam("Name", tour.getName())
            .send();
    }

    /**
     * The country is always the constant "JP", whatever the concierge is.
     */
    public static void logConciergeTapped(Concierge concierge) {
        flurryEvent("Concierge Tapped")
                .addParam("ID", String.valueOf(concierge.getId()))
                .addParam("Country", "JP")
                .addParam("Name", concierge.getName())
                .send();
    }

    /**
     * Every parameter is a constant, so each tap sends identical values.
     */
    public static void logFrontPopupTapped() {
        flurryEvent("Front Popup Tapped")
                .addParam("ID", "1")
                .addParam("Name", "Front Popup")
                .addParam("Type", "Experience")
                .send();
    }

    /**
     * Every value is constant, including the fixed "Front Popup" name and the country "JP".
     */
    public static void logReservePopupTapped() {
        flurryEvent("Reserve Popup Tapped")
                .addParam("ID", "1")
                .addParam("Name", "Front Popup")
                .addParam("State", "Osaka Popup")
                .addParam("Country", "JP")
                .send();
    }

    /**
     * The event name joins the two arguments with a hyphen, e.g. eventName "Search" and
     * countryCode "JP" give "Search-JP", so each country makes its own event.
     */
    public static void logCountryEventForUserBehaviour(String eventName, String countryCode) {
        // The detected location comes from the device time zone, turned into a country code by
        // TimeZoneUtils, and does not depend on the stored profile.
        String timeZoneCountryCode = TimeZoneUtils.getCountryCode(DeviceUtils.getTimeZone());

        // Picks one of three user types: anonymous, signed-in with current country "JP" (Local),
        // or any other signed-in user (Tourist). Each branch sends the detected location twice,
        // under a general key and under a key specific to that user type.
        if(!UserSettings.isAnonymousUser()) {
            // The origin country is read only for signed-in users and is sent as "Local from" or
            // "Tourist from".
            String userOriginCountryCode = UserSettings.getOriginalCountry();
            String userCurrentCountryCode = UserSettings.getCurrentCountryCode();

            // Only the exact, case-sensitive code "JP" counts as local; any other current country
            // code makes the user a tourist.
            if(userCurrentCountryCode.equals("JP")) {
                flurryEvent(eventName + "-" + countryCode)
                    .addParam("User Type", "Local")
                    .addParam("Detected location", timeZoneCountryCode)
                    .addParam("Local from", userOriginCountryCode)
                    .addParam("Detected location for local user", timeZoneCountryCode)
                    .send();
            } else {
                flurryEvent(eventName + "-" + countryCode)
                    .addParam("User Type", "Tourist")
                    .addParam("Detected location", timeZoneCountryCode)
                    .addParam("Tourist from", userOriginCountryCode)
                    .addParam("Detected location for tourist user", timeZoneCountryCode)
                    .send();
            }
        } else {
            // Anonymous users get no origin key, only the detected location under its two keys.
            flurryEvent(eventName + "-" + countryCode)
                .addParam("User Type", "Anonymous")
                .addParam("Detected location", timeZoneCountryCode)
                .addParam("Detected location for Anonymous user", timeZoneCountryCode)
                .send();
        }
    }

    /**
     * Gathers an event name and string parameters, then sends them in send() to up to three
     * backends. send() also writes profile fields into params, so the builder is meant to be
     * filled once and sent once.
     */
    public static class FlurryBuilder {
        /**
         * Used as the event name for Flurry and Facebook, and with spaces turned into underscores
         * for Firebase.
         */
        private String eventName;
        /**
         * A HashMap, so adding a key again replaces its value, the order of parameters is not
         * kept, and null keys or values are accepted.
         */
        private Map<String, String> params = new HashMap<String, String>();
        /**
         * Boxed flag that starts false; only logTimeEvent sets it, and send() reads it to choose a
         * branch.
         */
        private Boolean timeEvent = false;
        public FlurryBuilder(String eventName) {
            this.eventName = eventName;
        }

        public FlurryBuilder addParam(String key, String value) {
            // The last write wins for a repeated key, e.g. addParam("ID","1").addParam("ID","2")
            // leaves "2".
            params.put(key, value);
            return this;
        }

        public FlurryBuilder addParam(String key, int value) {
            // The int is stored as its decimal text, e.g. 42 becomes "42", so every value in
            // params is a String or null.
            params.put(key, String.valueOf(value));
            return this;
        }

        public FlurryBuilder logTimeEvent() {
            // Makes send() open a Flurry timed event instead of logging a normal event.
            timeEvent = true;
            return this;
        }

        /**
         * Adds profile fields, then either opens a Flurry timed event or logs a normal event to
         * Flurry, Firebase and Facebook together.
         */
        public void send() {
            // This bundle is filled only in the untimed branch with parameters; otherwise Firebase
            // receives it empty.
            Bundle firebaseEventBundle = new Bundle();
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppApplication.getContext());
            // The Firebase user id is set again from UserSettings on every send, before any event
            // is logged.
            firebaseAnalytics.setUserId(UserSettings.getUserId());
            Bundle eventParams = new Bundle();
            // A new Facebook logger is created from the application context for each send.
            AppEventsLogger newLogger = AppEventsLogger.newLogger(AppApplication.getContext());
            // Profile fields are added only for signed-in users and only when StringUtils.isValid
            // accepts the value; the same values are also stored as Firebase user properties.
            if(!UserSettings.isAnonymousUser()) {
                if(StringUtils.isValid(UserSettings.getOriginalCountry())) {
                    // Written into params before the branch below, so these entries count toward
                    // params.size() and are sent like caller-supplied parameters.
                    params.put("Nationality", UserSettings.getOriginalCountry());
                    firebaseAnalytics.setUserProperty("Origin_Country", UserSettings.getOriginalCountry());
                }
                if(StringUtils.isValid(UserSettings.getCurrentCountry())) {
                    params.put("Lives in", UserSettings.getCurrentCountry());
                    firebaseAnalytics.setUserProperty("Current_Country", UserSettings.getCurrentCountry());
                }
            }

            // A timed start goes only to Flurry, with the parameter map if it has entries;
            // Firebase and Facebook receive nothing for it.
            if(timeEvent) {
                if(params.size() > 0) {
                    FlurryAgent.logEvent(eventName, params, true);
                    Timber.d("[FLURRY][TIMED-EVENT][START] eventName=\"%s\" params=%s", eventName, params);
                } else {
                    FlurryAgent.logEvent(eventName, true);
                    Timber.d("[FLURRY][TIMED-EVENT][START] eventName=\"%s\"", eventName);
                }
            } else {
                // For a signed-in user with a valid origin or current country, even an event with
                // no parameters of its own takes this branch because of the profile entries.
                if(params.size() > 0) {
                    // Flurry receives the whole map, including any entries whose value is null.
                    FlurryAgent.logEvent(eventName, params);
                    // Copies into both bundles each entry whose key and value are both non-null;
                    // all other entries reach Flurry only.
                    for(String key : params.keySet()) {
                        if(key!=null) {
                            if(params.get(key)!=null) {
                                // The Firebase copy replaces every space in both key and value
                                // with an underscore, e.g. "Lives in" becomes "Lives_in", while
                                // the Facebook copy keeps the original text.
                                firebaseEventBundle.putString(key.replace(" ", "_"), Objects.requireNonNull(params.get(key)).replace(" ", "_"));
                                eventParams.putString(key, params.get(key));
                            }
                        }
                    }
                    // The event name is converted the same way for Firebase, e.g. "Restaurant
                    // Viewed" becomes "Restaurant_Viewed", while Facebook gets "Restaurant
                    // Viewed".
                    firebaseAnalytics.logEvent(eventName.replace(" ", "_"), firebaseEventBundle);
                    newLogger.logEvent(eventName, eventParams);
                    Timber.d("[FLURRY] eventName=\"%s\" params=%s", eventName, params);
                } else {
                    // Nothing is in params here, so Firebase receives the empty bundle and
                    // Facebook receives the bare event name.
                    FlurryAgent.logEvent(eventName);
                    firebaseAnalytics.logEvent(eventName.replace(" ", "_"), firebaseEventBundle);
                    newLogger.logEvent(eventName);
                    Timber.d("[FLURRY] eventName=\"%s\"", eventName);
                }
            }
        }
    }

    /**
     * Closing half of a timed event: holds the event name and any parameters that are sent when
     * the timer ends.
     */
    public static class FlurryBuilderEnd {
        private String eventName;
        /**
         * A HashMap with the same replace-on-duplicate behaviour as FlurryBuilder's; no profile
         * fields are added to it.
         */
        private Map<String, String> params = new HashMap<String, String>();

        public FlurryBuilderEnd(String eventName) {
            this.eventName = eventName;
        }

        public FlurryBuilderEnd addParam(String key, String value) {
            // Stores the value as given; repeating a key keeps the last value.
            params.put(key, value);
            return this;
        }

        public FlurryBuilderEnd addParam(String key, int value) {
            // Stores the int as its decimal text, the same way FlurryBuilder does.
            params.put(key, String.valueOf(value));
            return this;
        }

        /**
         * Ends the timed event in Flurry, passing the map only when it has entries; Firebase and
         * Facebook are not called.
         */
        public void send() {
            if(params.size() > 0) {
                FlurryAgent.endTimedEvent(eventName, params);
                Timber.d("[FLURRY][TIMED-EVENT][STOP] eventName=\"%s\" params=%s", eventName, params);
            } else {
                FlurryAgent.endTimedEvent(eventName);
                Timber.d("[FLURRY][TIMED-EVENT][STOP] eventName=\"%s\"", eventName);
            }
            // After ending the timer, it also calls FlurryAgent.onEndSession with the application
            // context on every end call.
            FlurryAgent.onEndSession(AppApplication.getContext());
        }
    }

    // <<< Flurry ==========================================================================================================================================================================
}
