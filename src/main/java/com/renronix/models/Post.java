/*
 * Parses one feed post from server JSON into public fields. It fills the author's fields and a
 * User from the nested user object, then builds Photo entries from images and UserMention entries
 * from mentions.users. Missing keys fall back to org.json defaults rather than failing.
 */
package com.renronix.models;

import com.renronix.utils.DateTimeUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Post {

    public int id;
    public String publicId;
    public JSONObject userObject;
    public User user;
    public String userFacebookId;
    public int userId;
    public String userDisplayName;
    public String userPhotoUrl;
    public String postedDate;
    public String text;
    public ArrayList<Photo> images;
    public ArrayList<UserMention> mentionedUsers;
    public int likeCount;
    public boolean liked;
    public boolean userIsFollowing;
    public boolean userIsOfficial = false;
    public boolean userIsTopUser = false;

    /**
     * Both lists are created first, so they are empty rather than null when the post has no images
     * or mentions.
     */
    public Post(JSONObject data) {

        images = new ArrayList<>();
        mentionedUsers = new ArrayList<>();

        id = data.optInt("id");

        publicId = data.optString("public_id");

        text = data.optString("text");

        liked = data.optBoolean("liked");
        likeCount = data.optInt("like_count");

        // Only the formatted form is kept; the raw posted_on string is discarded after
        // DateTimeUtils converts it.
        final String postedOn = data.optString("posted_on");
        postedDate = DateTimeUtils.formattedDate(postedOn);

        userObject = data.optJSONObject("user");

        // Without a user object, user stays null and every author field keeps its default (0, null
        // or false).
        if (userObject != null) {

            userId = userObject.optInt("id");
            userFacebookId = userObject.optString("facebook_id");
            userDisplayName = userObject.optString("display_name");
            userPhotoUrl = userObject.optString("profile_picture");
            userIsFollowing = userObject.optBoolean("is_following");
            userIsOfficial = userObject.optBoolean("official", false);

            JSONArray userFlags = userObject.optJSONArray("flags");

            // userIsTopUser becomes true if any flag equals "top_user"; optString yields "" for
            // non-string entries, so equals never sees null.
            if (userFlags != null && userFlags.length() != 0) {

                for (int i = 0; i < userFlags.length(); i++) {

                    String flag = userFlags.optString(i);

                    if (flag.equals("top_user")) {

                        userIsTopUser = true;
                    }
                }
            }

            user = new User(userObject);
        }

        JSONArray imageArray = data.optJSONArray("images");

        if (imageArray != null && imageArray.length() != 0) {

            for (int i = 0; i < imageArray.length(); i++) {

                // optJSONObject returns null for an entry that is not an object, and that value is
                // passed to Photo unchanged.
                JSONObject imagesObject = imageArray.optJSONObject(i);

                Photo image = new Photo(imagesObject);
                images.add(image);
            }
        }

        // Mentions sit one level down, under mentions.users; if either level is missing the list
        // stays empty.
        JSONObject mentionsObject = data.optJSONObject("mentions");
        JSONArray mentionArray = mentionsObject != null ? mentionsObject.optJSONArray("users") : null;

        if (mentionArray != null && mentionArray.length() != 0) {

            for (int i = 0; i < mentionArray.length(); i++) {

                JSONObject mentionObject = mentionArray.optJSONObject(i);

                UserMention mention = new UserMention(mentionObject);
                mentionedUsers.add(mention);
            }
        }
    }
}
