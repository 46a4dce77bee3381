/*
 * Wraps one feed entry and records which kind it holds. The object constructor checks the runtime
 * class to set the type code, the layout resource and exactly one payload; the other payload
 * getters return null.
 */
package com.renronix.models;

import com.renronix.R;

public class FeedItem {
    public static final int PHOTO = 1;
    public static final int REVIEW = 0;
    public static final int SUGGESTIONS = 2;
    /**
     * Counts the three type codes, 0 to 2, above.
     */
    public static final int TYPE_COUNT = 3;

    private int feedType;
    private Photo photo;
    private Review review;
    private Suggestions suggestions;
    private int viewResource;

    /**
     * Sets only the type; every payload stays null and viewResource stays 0.
     */
    public FeedItem(int feedType) {
        this.feedType = feedType;
    }

    public FeedItem(Object obj) {
        if (obj instanceof Review) {
            this.feedType = REVIEW;
            this.viewResource = R.layout.item_review;
            this.review = (Review) obj;
        } else if (obj instanceof Photo) {
            this.feedType = PHOTO;
            // Photos get no layout resource here, which is marked by -1.
            this.viewResource = -1;
            this.photo = (Photo) obj;
        } else if (obj instanceof Suggestions) {
            this.feedType = SUGGESTIONS;
            this.viewResource = R.layout.section_follow_suggestions;
            this.suggestions = (Suggestions) obj;
        } else {
            // Any other object, including null, gets -1 for both type and layout and no payload.
            this.feedType = -1;
            this.viewResource = -1;
        }
    }

    public Review getReview() {
        return this.review;
    }

    public Photo getPhoto() {
        return this.photo;
    }

    public Suggestions getSuggestions() {
        return this.suggestions;
    }

    public int getFeedType() {
        return this.feedType;
    }

    public int getViewResource() {
        return this.viewResource;
    }
}
