/*
 * Parses a comment from JSON into public fields, including a flattened copy of the author's
 * details alongside a full User, the mentioned users and nested replies. Replies are parsed by
 * calling this same constructor recursively, so each reply goes through the same steps and may
 * carry its own replies.
 */
package com.renronix.models;

import com.renronix.utils.DateTimeUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment {

    public int id;
    public int reviewId;
    public int mosqueId;
    public int likeCount;
    public String postedDate;
    public boolean liked;
    public String commentText;
    public String userDisplayName;
    public int userId;
    public String userFacebookId;
    public String userPhotoUrl;
    public boolean userIsOfficial = false;
    public boolean userIsTopUser = false;
    public boolean userIsFollowing;
    /**
     * The raw author JSON is kept as well as the derived fields; it is null when the comment has
     * no "user" object, and then every user field keeps its default.
     */
    public JSONObject userObject;
    public ArrayList<UserMention> mentionedUsers = new ArrayList<>();
    public ArrayList<Comment> replyComments = new ArrayList<>();
    public Photo photo;
    public User user;

    public Comment(JSONObject jsonObject) {
        id = jsonObject.optInt("id");
        reviewId = jsonObject.optInt("review_id");
        mosqueId = jsonObject.optInt("mosque_id");
        commentText = jsonObject.optString("comment_text");
        liked = jsonObject.optBoolean("liked");
        likeCount = jsonObject.optInt("like_count");
        // postedDate holds display text from DateTimeUtils, not a raw timestamp.
        postedDate = DateTimeUtils.formattedDate(jsonObject.optString("posted_on"));

        userObject = jsonObject.optJSONObject("user");
        if (userObject != null) {
            userId = userObject.optInt("id");
            userFacebookId = userObject.optString("facebook_id");
            userDisplayName = userObject.optString("display_name");
            userIsOfficial = userObject.optBoolean("official", false);
            JSONArray flags = userObject.optJSONArray("flags");

            // userIsTopUser becomes true if any entry in the flags array equals "top_user"; other
            // flags are ignored.
            if (flags != null && flags.length() != 0) {
                for (int index = 0; index < flags.length(); index++) {
                    String flag = flags.optString(index);
                    if (flag.equals("top_user")) {
                        userIsTopUser = true;
                    }
                }
            }

            userPhotoUrl = userObject.optString("profile_picture_ssl");
            userIsFollowing = userObject.optBoolean("is_following");
            // user is built from the same object, so its data overlaps the flattened user fields
            // above.
            user = new User(userObject);
        }

        JSONObject photoObject = jsonObject.optJSONObject("photo");
        if (photoObject != null) {
            photo = new Photo(photoObject);
        }

        // Each entry under mentions.users becomes a UserMention, in array order.
        JSONObject mentionsObject = jsonObject.optJSONObject("mentions");
        JSONArray mentionsArray = mentionsObject.optJSONArray("users");
        if (mentionsArray.length() != 0) {
            for (int index = 0; index < mentionsArray.length(); index++) {
                JSONObject mentionObject = mentionsArray.optJSONObject(index);
                UserMention mention = new UserMention(mentionObject);
                mentionedUsers.add(mention);

            }

        }
        // For replies [a, b, c] in the JSON, replyComments ends as [c, b, a], so the last reply in
        // the response comes first.
        JSONArray replyArray = jsonObject.optJSONArray("replies");
        if (replyArray != null) {
            if(replyArray.length()!=0) {
                // Replies are added in reverse order
                for (int index = replyArray.length()-1; index >=0; index--) {
                    JSONObject replyObject = replyArray.optJSONObject(index);
                    Comment comment = new Comment(replyObject);
                    replyComments.add(comment);

                }
            }
        }

    }
}
