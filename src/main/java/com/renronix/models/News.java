/*
 * Parses a news post from JSON into public fields. It formats the posting time through
 * DateTimeUtils, builds each photo entry with Photo, and keeps a shortcut to the photo flagged as
 * default. Missing booleans read as false and missing counts as 0.
 */
package com.renronix.models;

import com.renronix.utils.DateTimeUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class News {
    public int id;
    public String type;
    public String title;
    public String content;
    public Boolean externalSite;
    public String websiteUrl;
    public Boolean liked;
    public Integer likeCount;
    public Integer commentCount;
    public String postedOn;
    public Photo defaultPhoto;
    public String defaultPhotoUrl;
    public ArrayList<Photo> photos = new ArrayList<>();

    public News(JSONObject json) {
        this.id = json.optInt("id");
        this.type = json.optString("type");
        this.title = json.optString("title");
        this.content = json.optString("content");
        this.externalSite = json.optBoolean("external_site");
        this.websiteUrl = json.optString("website_url");
        this.liked = json.optBoolean("liked");
        this.likeCount = json.optInt("like_count");
        this.commentCount = json.optInt("comment_count");
        this.postedOn = DateTimeUtils.formattedDateWithTime(json.optString("posted_on"));


        // Every photo is added in order. When several are flagged as default, the last one wins;
        // when none is, defaultPhoto and defaultPhotoUrl stay null.
        JSONArray photos = json.optJSONArray("photos");
        if(photos != null && photos.length() > 0) {
            for(int i=0; i<photos.length(); i++) {
                JSONObject jPhoto = photos.optJSONObject(i);
                Photo photo = new Photo(jPhoto);
                this.photos.add(photo);
                if(photo.isDefaultPhoto) {
                    defaultPhoto = photo;
                    defaultPhotoUrl = defaultPhoto.url;
                }
            }
        }
    }
}
