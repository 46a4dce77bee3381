/*
 * Builds a story from JSON: title and description come through Utils.INSTANCE.optString, markdown
 * from the nested content object and a Photo from the photo object; markdown and photo stay null
 * when their objects are absent.
 */
package com.renronix.models;

import com.renronix.utils.Utils;

import org.json.JSONObject;

public class HalalStory {
    public String description;
    public String markdown;
    public Photo photo;
    public String title;

    public HalalStory(JSONObject data) {
        this.title = Utils.INSTANCE.optString(data, "title");
        this.description = Utils.INSTANCE.optString(data, "description");
        JSONObject content = data.optJSONObject("content");
        if (content != null) {
            this.markdown = content.optString("markdown");
        }
        JSONObject photoObj = data.optJSONObject("photo");
        if (photoObj != null) {
            this.photo = new Photo(photoObj);
        }
    }
}
