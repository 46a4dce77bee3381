/*
 * Holds one photo, either parsed from JSON or built from a URL alone, and serves as an IFeed item
 * in a feed. The JSON constructor reads ids, size, counts, like state and a formatted upload date.
 * It builds the nested User and Shop only when those objects are present. The CDN prefix and
 * suffix stay empty unless a cdn object exists. The three overrides tell the feed to render the
 * photo with PhotoViewHolder in item_photo, passing hideUser to the holder.
 */
package com.renronix.models;

import android.content.Context;
import android.view.View;

import com.renronix.R;
import com.renronix.adapters.viewholders.FeedViewHolder;
import com.renronix.adapters.viewholders.PhotoViewHolder;
import com.renronix.utils.DateTimeUtils;
import com.renronix.utils.Utils;

import org.json.JSONObject;

public class Photo implements IFeed {
    public boolean liked;
    public int likeCount;
    public int commentCount;
    public int id;
    public int index;
    public String publicId;
    public String url;
    /**
     * prefix and suffix stay empty unless the JSON has a cdn object.
     */
    public String prefix = "";
    public String suffix = "";
    /**
     * No JSON key is read for this, so it stays 0 after either way of building a Photo.
     */
    public int rotationAngle = 0;
    public int width;
    public int height;
    public boolean isDefaultPhoto;
    public String postedDate;
    public String caption;
    public User user;
    public Shop shop;
    public String photoType;
    /**
     * Passed to PhotoViewHolder. Neither constructor path sets it, so it is false unless a caller
     * changes it.
     */
    public boolean hideUser = false;

    public Photo(){}
    public Photo(JSONObject json) {
        this.id = json.optInt("id");
        this.index = json.optInt("index");
        this.publicId = json.optString("public_ident");
        this.url = json.optString("ssl_url");
        this.width = json.optInt("width");
        this.height = json.optInt("height");
        this.isDefaultPhoto = json.optBoolean("default");
        this.postedDate = DateTimeUtils.formattedDate(json.optString("uploaded_on"));
        this.caption = Utils.INSTANCE.optString(json, "caption");
        this.liked = json.optBoolean("liked", false);
        this.likeCount = json.optInt("like_count");
        this.commentCount = json.optInt("comment_count");
        JSONObject userJson = json.optJSONObject("user");
        if (userJson != null) {
            this.user = new User(userJson);
        }
        JSONObject shopJson = json.optJSONObject("shop");
        if (shopJson != null) {
            this.shop = new Shop(shopJson);
        }
        JSONObject cdnJson = json.optJSONObject("cdn");
        if (cdnJson != null) {
            this.prefix = cdnJson.optString("ssl_prefix");
            this.suffix = cdnJson.optString("suffix");
        }
        // Empty string when the type key is missing.
        photoType = json.optString("type", "");
    }

    /**
     * Only url is set; user and shop stay null, numbers stay 0, and prefix and suffix stay empty.
     */
    public static Photo createFromUrl(String url) {
        Photo photo = new Photo();
        photo.url = url;
        return photo;
    }
    @Override
    public FeedViewHolder getViewHolder(Context context, View v) {
        return new PhotoViewHolder(v, hideUser);
    }
    @Override
    public int getViewResource() {
        return R.layout.item_photo;
    }
    @Override
    public int getFeedType() {
        return FeedItemType.PHOTO;
    }
}
