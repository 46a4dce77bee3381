package com.renronix.models;

import com.renronix.utils.DateTimeUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One review of a tour. The four photoUrl slots are never null after construction; an unused slot
 * holds "".
 */
public class TourReview {

    public int id;
    public String postedDate;
    public String text;
    public User user;
    public ArrayList<Photo> photos = new ArrayList<>();
    public String photoUrl1 = "";
    public String photoUrl2 = "";
    public String photoUrl3 = "";
    public String photoUrl4 = "";

    public TourReview(JSONObject json) {
        id = json.optInt("id");
        postedDate = DateTimeUtils.formattedDate(json.optString("posted_on"));
        text = json.optString("review_text", "");
        JSONObject userJson = json.optJSONObject("user");
        if (userJson != null) {
            user = new User(userJson);
        }
        JSONArray photosJsonArray = json.optJSONArray("photos");
        if (photosJsonArray != null) {
            for (int i = 0; i < photosJsonArray.length(); i++) {
                Photo photo = new Photo(photosJsonArray.optJSONObject(i));
                // Each photo shares the review's user and date, as in Review.
                photo.user = user;
                photo.postedDate = postedDate;
                photos.add(photo);
            }
        }
        // Only the first four photos get a slot; the screens show a "+N" overlay for the rest.
        if (photos.size() > 0) photoUrl1 = photos.get(0).url;
        if (photos.size() > 1) photoUrl2 = photos.get(1).url;
        if (photos.size() > 2) photoUrl3 = photos.get(2).url;
        if (photos.size() > 3) photoUrl4 = photos.get(3).url;
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }
}
