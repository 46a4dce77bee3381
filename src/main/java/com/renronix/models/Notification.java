/*
 * Parses one notification JSON object into display fields, the nested models it refers to (target
 * user, review, photo, shop, news, mosque, market, hotel) and a message with bold names. The
 * constructor reads the plain fields, builds whichever nested models are present and collects
 * names from them. It picks a possessive pronoun when the target user also wrote the review, then
 * calls buildString once to fill formattedText. openActivity later branches on type and reads the
 * same model fields to start the matching details screen, so it relies on the constructor having
 * set them.
 */
package com.renronix.models;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.renronix.screens.HotelDetailsActivity;
import com.renronix.screens.MarketDetailsActivity;
import com.renronix.screens.MosqueDetailsActivity;
import com.renronix.screens.NewsDetailsActivity;
import com.renronix.screens.ReviewDetailsActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.DateTimeUtils;
import com.renronix.utils.NotificationType;
import com.renronix.utils.StringUtils;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import org.json.JSONObject;

public class Notification {
    public String identifier;
    /**
     * Both this and dateWithTime come from the same created_at string, one through formattedDate
     * and one through formattedDateWithTime.
     */
    public String date;
    public String dateWithTime;
    public String text;
    /**
     * wasRead and removed fall back to false when their keys are absent.
     */
    public boolean wasRead;
    public boolean removed;
    /**
     * Resolved from the type string by NotificationType.getByName; both buildString and
     * openActivity branch on this value.
     */
    public NotificationType type;
    /**
     * Set once in the constructor; stays null when type matches none of the branches in
     * buildString.
     */
    public SpannableString formattedText;
    /**
     * Each model below is set only when its JSON key is present, so any of them may be null;
     * openActivity checks the ones it uses before opening a screen.
     */
    public User targetUser;
    public Shop shop;
    public Review review;
    public Photo photo;
    public News news;
    public Mosque mosque;
    public Market market;
    public Hotel hotel;
    /**
     * Taken from post_id; org.json optString gives an empty string when the key is missing.
     */
    public String sharedReviewPostId;

    /**
     * Order matters here: every name must be collected from the nested objects before the pronoun
     * check, and both must be done before buildString runs at the end.
     */
    public Notification(JSONObject json) {
        this.identifier = json.optString("identifier");
        String dateString = json.optString("created_at");
        this.date = DateTimeUtils.formattedDate(dateString);
        this.dateWithTime = DateTimeUtils.formattedDateWithTime(dateString);
        this.text = json.optString("text");
        this.wasRead = json.optBoolean("read", false);
        this.removed = json.optBoolean("removed", false);
        String typeString = json.optString("type");
        this.type = NotificationType.getByName(typeString);
        this.sharedReviewPostId = json.optString("post_id");

        // These start empty so buildString can join them and measure their lengths without null
        // checks when a nested object is missing.
        String targetUserName = "";
        String shopName = "";
        String newsTitle = "";
        String placeName = "";
        String userName = "";
        String pronoun = "";

        JSONObject targetUserJson = json.optJSONObject("target_user");
        if (targetUserJson != null) {
            this.targetUser = new User(targetUserJson);
            targetUserName = this.targetUser.getDisplayName();
        }
        JSONObject reviewJson = json.optJSONObject("review");
        if (reviewJson != null) {
            this.review = new Review(reviewJson);
            shopName = this.review.shopName;
        }
        JSONObject shopPhotoJson = json.optJSONObject("shop_photo");
        if (shopPhotoJson != null) {
            this.photo = new Photo(shopPhotoJson);
            // Reads the shop nested inside the photo, which Photo builds only when its own JSON
            // has a shop object.
            shopName = this.photo.shop.getName();
        }
        // shopName is overwritten by review, then shop_photo, then shop, so the last one present
        // wins; with both review and shop keys, the shop's name is used.
        JSONObject shopJson = json.optJSONObject("shop");
        if (shopJson != null) {
            this.shop = new Shop(shopJson);
            shopName = this.shop.getName();
        }
        JSONObject newsJson = json.optJSONObject("news");
        if (newsJson != null) {
            this.news = new News(newsJson);
            newsTitle = this.news.title;
        }
        JSONObject mosqueJson = json.optJSONObject("mosque");
        if (mosqueJson != null) {
            this.mosque = new Mosque(mosqueJson);
            placeName = this.mosque.getName();
        }
        // A place is mapped in two steps: the first switch turns the type label into 0 to 3, and
        // the second builds the matching model. An unknown label leaves selectedType at -1, so
        // nothing is built and placeName keeps any mosque name set above.
        JSONObject placeJson = json.optJSONObject("place");
        if (placeJson != null) {
            String placeType = placeJson.optString("type");
            int selectedType = -1;
            switch (placeType) {
                case "Supermarket":
                    selectedType = 0;
                    break;
                case "Hotel":
                    selectedType = 1;
                    break;
                case "Mosque":
                    selectedType = 2;
                    break;
                case "Restaurant":
                    selectedType = 3;
                    break;
            }
            switch (selectedType) {
                case 0:
                    this.market = new Market(placeJson);
                    placeName = this.market.getName();
                    break;
                case 1:
                    this.hotel = new Hotel(placeJson);
                    placeName = this.hotel.getName();
                    break;
                case 2:
                    // A place typed Mosque replaces any mosque already built from the mosque key.
                    this.mosque = new Mosque(placeJson);
                    placeName = this.mosque.getName();
                    break;
                case 3:
                    // Restaurant places are built as a Shop and replace this.shop, but their name
                    // goes into placeName, not shopName.
                    this.shop = new Shop(placeJson);
                    placeName = this.shop.getName();
                    break;
            }
        }

        // true when the target user commented on a review they wrote themselves
        boolean haveYouCommentedYourReview = false;
        // Follow and friend-joined messages name only the target user, so no review author is
        // looked up for them.
        if (type == NotificationType.STARTED_FOLLOWING_YOU || type == NotificationType.SOCIAL_FRIEND_JOINED) {
            userName = "";
        } else {
            // For every other type, the review object is read again (replacing this.review) to get
            // the review author's display name for the "also commented" wording.
            JSONObject reviewJsonObject = json.optJSONObject("review");
            if (reviewJsonObject != null) {
                this.review = new Review(reviewJsonObject);
                userName = this.review.user.getDisplayName();
                haveYouCommentedYourReview = this.targetUser.getId() == this.review.user.getId();
            }
        }


        // Gender is lower-cased first, so "Male" and "MALE" both give "his". An empty gender gives
        // "their". Any other value leaves pronoun empty, which makes buildString name the review
        // author instead.
        if (haveYouCommentedYourReview) {
            String gender = this.targetUser.getGender().toLowerCase();
            if (gender.isEmpty()) {
                pronoun = "their";
            } else if (gender.equals("male")) {
                pronoun = "his";
            } else if (gender.equals("female")) {
                pronoun = "her";
            }
        }

        // Defaults to an empty string when social_service is absent; only the friend-joined
        // message uses it.
        String serviceName = json.optString("social_service", "");
        this.formattedText = buildString(type, targetUserName, shopName, serviceName, userName, pronoun, newsTitle, placeName);
    }

    /**
     * Each branch builds the message by joining strings, then bolds names using offsets worked out
     * from the fixed wording. A name at the start spans [0, name length), a name at the end spans
     * [length minus name length, length), and a name followed by fixed text also subtracts that
     * text's length. Types without a branch return null.
     */
    private SpannableString buildString(NotificationType type, String targetUserName, String shopName, String serviceName, String userName, String pronoun, String newsTitle, String place) {
        SpannableString formattedString = null;

        if (type == NotificationType.STARTED_FOLLOWING_YOU) {
            formattedString = new SpannableString(targetUserName + " is now following you.");
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
        } else if (type == NotificationType.SOCIAL_FRIEND_JOINED) {
            // The bold span starts right after this prefix, so the prefix length must include the
            // service name after StringUtils.capitalizeFirstCharacter has processed it.
            String prefix = "Your " + StringUtils.capitalizeFirstCharacter(serviceName) + " friend, ";
            formattedString = new SpannableString(prefix + targetUserName + " just joined Halal Navi.");
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), prefix.length(), prefix.length()+ targetUserName.length(), 0);
        } else if (type == NotificationType.COMMENTED_YOUR_REVIEW) {
            // Example: target "Ali" and shop "Cafe" give a 37-character string, with bold spans
            // [0,3) and [33,37).
            formattedString = new SpannableString(targetUserName + " commented on your review for " + shopName);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - shopName.length(), formattedString.length(), 0);
        } else if (type == NotificationType.ALSO_COMMENTED_YOUR_REVIEW) {
            String prefix = targetUserName + " also commented on ";
            // A non-empty pronoun means the target user wrote the review, so the pronoun is used.
            // Otherwise the sentence names the review author, bolded from prefix.length() for
            // userName.length() characters.
            if (!pronoun.isEmpty()) {
                formattedString = new SpannableString(prefix + pronoun + " review for " + shopName);
                formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
                formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - shopName.length(), formattedString.length(), 0);
            } else {
                formattedString = new SpannableString(prefix + userName + "'s review for " + shopName);
                formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
                formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), prefix.length(), prefix.length()+ userName.length(), 0);
                formattedString.setSpan(new StyleSpan(android.graphics. Typeface.BOLD), formattedString.length() - shopName.length(), formattedString.length(), 0);
            }
        } else if (type == NotificationType.ALSO_COMMENTED_YOUR_PHOTO) {
            if (!pronoun.isEmpty()) {
                formattedString = new SpannableString(targetUserName + " also commented on " + pronoun + " photo");
                formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            } else {
                // This wording reads photo.user, so it needs shop_photo to have supplied a user.
                formattedString = new SpannableString(targetUserName + " also commented on " + photo.user.getDisplayName() + "'s photo.");
                formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
                // The author's name ends 9 characters ("'s photo.") before the end of the string
                // and starts its own length earlier.
                formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - photo.user.getDisplayName().length() - ("'s photo.").length(), formattedString.length() - ("'s photo.").length(), 0);
            }
        } else if (type == NotificationType.COMMENTED_YOUR_SHOP_PHOTO) {
            formattedString = new SpannableString(targetUserName + " commented on your " + shopName + "'s photo.");
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            // With "Ali" and "Cafe" the text is 35 characters long, so the shop span is [35 - 4 -
            // 9, 35 - 9), which is [22,26).
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - shopName.length() - ("'s photo.").length(), formattedString.length() - ("'s photo.").length(), 0);
        } else if (type == NotificationType.LIKED_YOUR_REVIEW) {
            formattedString = new SpannableString(targetUserName + " liked your review for " + shopName);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - shopName.length(), formattedString.length(), 0);
        } else if (type == NotificationType.LIKED_YOUR_SHOP_PHOTO) {
            formattedString = new SpannableString(targetUserName + " liked your " + shopName + " photo.");
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            // The suffix " photo." is 7 characters, so the shop span ends 7 characters before the
            // end of the string.
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - shopName.length() - (" photo.").length(), formattedString.length() - (" photo.").length(), 0);
        } else if (type == NotificationType.LIKED_YOUR_COMMENT) {
            formattedString = new SpannableString(targetUserName + " liked your comment on the review for " + shopName);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - shopName.length(), formattedString.length(), 0);
        } else if (type == NotificationType.LIKED_YOUR_SHOP_PHOTO_COMMENT) {
            formattedString = new SpannableString(targetUserName + " liked your comment on " + shopName + " photo.");
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - shopName.length() - (" photo.").length(), formattedString.length() - (" photo.").length(), 0);
        } else if (type == NotificationType.FRIEND_WROTE_NEW_REVIEW) {
            formattedString = new SpannableString(targetUserName + " wrote a new review for " + shopName);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - shopName.length(), formattedString.length(), 0);
        } else if (type == NotificationType.FRIEND_POST_SHOP_PHOTO) {
            formattedString = new SpannableString(targetUserName + " posted " + shopName + " photo.");
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - shopName.length() - (" photo.").length(), formattedString.length() - (" photo.").length(), 0);
        } else if (type == NotificationType.FRIEND_CHECKED_IN) {
            formattedString = new SpannableString(targetUserName + " checked in at " + shopName);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - shopName.length(), formattedString.length(), 0);
        } else if (type == NotificationType.SHARED_YOUR_REVIEW) {
            formattedString = new SpannableString(targetUserName + " shared your review for " + shopName + " on Facebook");
            String fb = " on Facebook";
            // idx is where " on Facebook" (12 characters) begins, which is just after the shop
            // name.
            int idx = formattedString.length() - fb.length();
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), idx - shopName.length(), idx, 0);
        } else if (type == NotificationType.SHARED_YOUR_SHOP_PHOTO) {
            formattedString = new SpannableString(targetUserName + " shared your " + shopName + " photo  on Facebook");
            String fb = " on Facebook";
            // The 19 characters after the shop name are " photo " (7) plus " on Facebook" (12),
            // counting both spaces, so idx lands exactly at the end of the shop name.
            int idx = formattedString.length() - (" photo ").length() - fb.length();
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), idx - shopName.length(), idx, 0);
        } else if (type == NotificationType.MENTIONED_IN_SHOP_PHOTO_COMMENT) {
            formattedString = new SpannableString(targetUserName + " mentioned you in a comment on " + shopName + "'s photo.");
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - shopName.length() - (("'s photo.")).length(), formattedString.length() - (("'s photo.")).length(), 0);
        } else if (type == NotificationType.MENTIONED_IN_REVIEW_COMMENT) {
            formattedString = new SpannableString(targetUserName + " mentioned you in a comment on " + shopName + "'s review.");
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - shopName.length() - (("'s review.")).length(), formattedString.length() - (("'s review.")).length(), 0);

        } else if (type == NotificationType.MENTIONED_IN_NEWS_COMMENT) {
            // newsTitle comes from the news object's title; it stays empty when there is no news
            // key.
            formattedString = new SpannableString(targetUserName + " mentioned you in a comment on " + newsTitle);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - newsTitle.length(), formattedString.length(), 0);
        } else if (type == NotificationType.MENTIONED_IN_MOSQUE_COMMENT) {
            // Mosque and post mentions use the same wording, with placeName filled from the mosque
            // key or the place object.
            formattedString = new SpannableString(targetUserName + " mentioned you in a comment on " + place);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - place.length(), formattedString.length(), 0);
        } else if (type == NotificationType.MENTIONED_IN_POST_COMMENT) {
            formattedString = new SpannableString(targetUserName + " mentioned you in a comment on " + place);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, targetUserName.length(), 0);
            formattedString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), formattedString.length() - place.length(), formattedString.length(), 0);
        }

        return formattedString;
    }

    /**
     * Types are grouped by where they lead. Each branch opens a screen only when the model it
     * needs is set. The user branch also requires StringUtils.isValid to accept the target user's
     * id string.
     */
    public void openActivity(Context context) {
        // open new activity
        if (type == NotificationType.STARTED_FOLLOWING_YOU || type == NotificationType.SOCIAL_FRIEND_JOINED || type == NotificationType.FRIEND_CHECKED_IN) {
            String targetUserId = targetUser.getIdString();
            if (StringUtils.isValid(targetUserId)) {
                UserDetailsActivity.Companion.openActivity(context, targetUserId);
            }
        } else if (type == NotificationType.FRIEND_WROTE_NEW_REVIEW || type == NotificationType.LIKED_YOUR_REVIEW ||
                type == NotificationType.COMMENTED_YOUR_REVIEW || type == NotificationType.ALSO_COMMENTED_YOUR_REVIEW ||
                type == NotificationType.LIKED_YOUR_COMMENT || type == NotificationType.SHARED_YOUR_REVIEW ||
                type == NotificationType.MENTIONED_IN_REVIEW_COMMENT) {
            if (review != null) {
                ReviewDetailsActivity.openActivity(context, review);
            }
        } else if (type == NotificationType.FRIEND_POST_SHOP_PHOTO || type == NotificationType.LIKED_YOUR_SHOP_PHOTO ||
                type == NotificationType.SHARED_YOUR_SHOP_PHOTO) {
            // Posted, liked or shared photos open the pager with false as the last argument.
            if (photo != null) {
                PhotoViewerActivity.openPagerActivity(context, photo, false);
            }
        } else if (type == NotificationType.COMMENTED_YOUR_SHOP_PHOTO || type == NotificationType.LIKED_YOUR_SHOP_PHOTO_COMMENT ||
                type == NotificationType.ALSO_COMMENTED_YOUR_PHOTO || type == NotificationType.MENTIONED_IN_SHOP_PHOTO_COMMENT) {
            // Comment-related photo types open the pager with true, and also require both the
            // photo's shop and its user.
            if (this.photo != null && this.photo.shop != null && this.photo.user != null) {
                PhotoViewerActivity.openPagerActivity(context, this.photo, true);
            }
        } else if (type == NotificationType.MENTIONED_IN_NEWS_COMMENT) {
            if (news != null) {
                NewsDetailsActivity.openActivity(context, news);
            }
        } else if (type == NotificationType.MENTIONED_IN_MOSQUE_COMMENT || type == NotificationType.MENTIONED_IN_POST_COMMENT) {
            // These checks are independent, so if several place models are set, each one opens its
            // own screen in this order.
            if (mosque != null) {
                MosqueDetailsActivity.open(context, mosque);
            }
            if (shop != null) {
                ShopDetailsActivity.Companion.open(context, shop);
            }
            if (market != null) {
                MarketDetailsActivity.open(context, market);
            }
            if (hotel != null) {
                HotelDetailsActivity.open(context, hotel);
            }
        }
    }
}
