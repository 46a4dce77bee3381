/*
 * Maps notification type strings to constants. getByName looks a constant up by its string value,
 * not by the constant's own name. It returns null when nothing matches, including for a null name.
 */
package com.renronix.utils;

public enum NotificationType {
    STARTED_FOLLOWING_YOU("started_following_you"),
    COMMENTED_YOUR_REVIEW("commented_you_review"),
    COMMENTED_YOUR_SHOP_PHOTO("commented_your_shop_photo"),
    LIKED_YOUR_REVIEW("liked_your_review"),
    LIKED_YOUR_SHOP_PHOTO("liked_your_shop_photo"),
    LIKED_YOUR_COMMENT("liked_your_comment"),
    LIKED_YOUR_SHOP_PHOTO_COMMENT("liked_your_shop_photo_comment"),
    FRIEND_WROTE_NEW_REVIEW("friend_wrote_new_review"),
    FRIEND_POST_SHOP_PHOTO("friend_post_shop_photo"),
    FRIEND_CHECKED_IN("friend_checked_in"),
    SHARED_YOUR_REVIEW("shared_your_review"),
    SHARED_YOUR_SHOP_PHOTO("shared_your_shop_photo"),
    SOCIAL_FRIEND_JOINED("social_friend_joined"),
    ALSO_COMMENTED_YOUR_REVIEW("also_commented_on_review"),
    ALSO_COMMENTED_YOUR_PHOTO("also_commented_on_shop_photo"),
    MENTIONED_IN_SHOP_PHOTO_COMMENT("mentioned_you_in_shop_photo_comment"),
    MENTIONED_IN_REVIEW_COMMENT("mentioned_you_in_review_comment"),
    MENTIONED_IN_NEWS_COMMENT("mentioned_you_in_news_comment"),
    MENTIONED_IN_MOSQUE_COMMENT("mentioned_you_in_mosque_comment"),
    MENTIONED_IN_POST_COMMENT("mentioned_you_in_post");

    public String type;

    NotificationType(String type) {
        this.type = type;
    }

    /**
     * Linear scan over all constants comparing the stored string; e.g. "liked_your_review" yields
     * LIKED_YOUR_REVIEW.
     */
    public static NotificationType getByName(String name) {
        for (NotificationType e : NotificationType.values()) {
            if (e.type.equals(name)) return e;
        }
        return null;
    }
}
