/*
 * Represents one chat message, built either locally from typed text or from a server JSON entry
 * with its sender, optional image and timestamp. Both paths end by deriving displayPostedDate from
 * postedDate.
 */
package com.renronix.models;

import com.renronix.utils.DateTimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class Chat {

    public String id = "";
    public User user;
    public String type = "text";
    public Photo photo;
    public String commentText;
    public Date postedDate;
    public String displayPostedDate;

    /**
     * For a message composed on the device, id stays "" and type stays "text", and the posting
     * time is the current moment.
     */
    public Chat(String comment) {
        commentText = comment;
        postedDate = new Date();
        displayPostedDate = DateTimeUtils.formattedDay(postedDate);
    }

    public Chat(JSONObject jsonObject) {
        id = jsonObject.optString("id");
        type = jsonObject.optString("content_type");
        commentText = jsonObject.optString("content_text");
        String posted = jsonObject.optString("timestamp");
        JSONObject userObject = jsonObject.optJSONObject("user");
        if (userObject != null) {
            user = new User(userObject);
        }


        JSONObject photoObject = jsonObject.optJSONObject("content_image");
        if (photoObject != null) {
            photo = new Photo(photoObject);

        }
        // The timestamp is read as UTC with a fractional-seconds part before the Z; on a parse
        // failure the stack trace is printed and postedDate keeps its prior value.
        SimpleDateFormat postingDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
        postingDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            this.postedDate = postingDateFormat.parse(posted);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        displayPostedDate = DateTimeUtils.formattedDay(postedDate);

    }
}
