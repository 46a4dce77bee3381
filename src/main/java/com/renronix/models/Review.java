/*
 * Builds one review feed item from JSON by copying its scalar fields, building nested User and
 * Shop objects, and turning a photo array into Photo objects that carry the review's user, date
 * and shop. It then precomputes display URLs into the photoUrl1 to photoUrl20 slots.
 * updatePhotoUrls can later rewrite those slots from a different photo list, filling at most five.
 * As an IFeed it reports its feed type and layout, and supplies a ReviewViewHolder built with the
 * hideUser flag.
 */
package com.renronix.models;

import android.content.Context;
import android.view.View;

import com.renronix.R;
import com.renronix.adapters.viewholders.FeedViewHolder;
import com.renronix.adapters.viewholders.ReviewViewHolder;
import com.renronix.utils.DateTimeUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Review implements IFeed {

    public int id;
    public String publicId;
    public String postedDate;
    public String text;
    public User user;
    public Shop shop;
    public String shopName;
    public String shopImageUrl;
    public String shopAddress;
    public ArrayList<Photo> photos;
    /**
     * These are fixed URL slots rather than a list. Each constructor and updatePhotoUrls set every
     * slot to an empty string first, so an unused slot reads as "" and never as null.
     */
    public String photoUrl1;
    public String photoUrl2;
    public String photoUrl3;
    public String photoUrl4;
    public String photoUrl5;
    public String photoUrl6;
    public String photoUrl7;
    public String photoUrl8;
    public String photoUrl9;
    public String photoUrl10;
    public String photoUrl11;
    public String photoUrl12;
    public String photoUrl13;
    public String photoUrl14;
    public String photoUrl15;
    public String photoUrl16;
    public String photoUrl17;
    public String photoUrl18;
    public String photoUrl19;
    public String photoUrl20;
    /**
     * Starts false, and nothing in this class changes it.
     */
    public boolean doneLoadingPhotos = false;
    public int likeCount;
    public int commentCount;
    public boolean liked;
    /**
     * Both constructors set this to false, and getViewHolder passes it to ReviewViewHolder.
     */
    public boolean hideUser;

    /**
     * Gives an empty photo list and empty URL slots. The other fields keep Java defaults: null
     * references, zero counts and false for liked.
     */
    public Review() {
        photos = new ArrayList<>();
        hideUser = false;
        photoUrl1 = "";
        photoUrl2 = "";
        photoUrl3 = "";
        photoUrl4 = "";
        photoUrl5 = "";
        photoUrl6 = "";
        photoUrl7 = "";
        photoUrl8 = "";
        photoUrl9 = "";
        photoUrl10 = "";
        photoUrl11 = "";
        photoUrl12 = "";
        photoUrl13 = "";
        photoUrl14 = "";
        photoUrl15 = "";
        photoUrl11 = "";
        photoUrl12 = "";
        photoUrl13 = "";
        photoUrl14 = "";
        photoUrl15 = "";
        photoUrl16 = "";
        photoUrl17 = "";
        photoUrl18 = "";
        photoUrl19 = "";
        photoUrl20 = "";
    }

    /**
     * Every read uses an opt* call, so a missing key never throws: id and the counts fall back to
     * 0, text to "", and liked to false, while user and shop stay null when their objects are
     * absent.
     */
    public Review(JSONObject json) {
        photoUrl1 = "";
        photoUrl2 = "";
        photoUrl3 = "";
        photoUrl4 = "";
        photoUrl5 = "";
        photoUrl6 = "";
        photoUrl7 = "";
        photoUrl8 = "";
        photoUrl9 = "";
        photoUrl10 = "";
        photoUrl11 = "";
        photoUrl12 = "";
        photoUrl13 = "";
        photoUrl14 = "";
        photoUrl15 = "";
        photoUrl11 = "";
        photoUrl12 = "";
        photoUrl13 = "";
        photoUrl14 = "";
        photoUrl15 = "";
        photoUrl16 = "";
        photoUrl17 = "";
        photoUrl18 = "";
        photoUrl19 = "";
        photoUrl20 = "";
        photos = new ArrayList<>();
        hideUser = false;
        id = json.optInt("id");
        publicId = json.optString("public_ident");
        // The formatted string is stored here and is also copied onto each Photo in the loop
        // below.
        postedDate = DateTimeUtils.formattedDate(json.optString("posted_on"));
        text = json.optString("review_text", "");
        JSONObject userJson = json.optJSONObject("user");
        if (userJson != null) {
            user = new User(userJson);
        }
        JSONObject shopJson = json.optJSONObject("shop");
        if (shopJson != null) {
            shop = new Shop(shopJson);
            // The shop's name, cover photo and location are cached as flat fields; they stay null
            // when the JSON has no shop object.
            shopName = shop.getName();
            shopImageUrl = shop.getCoverPhotoUrl();
            shopAddress = shop.getLocation();
        }
        // Fall back to the review's own photos when there are no shop photos
        JSONArray photosJsonArray = json.optJSONArray("shop_photos");
        // An empty shop_photos array falls back just as a missing one does; if neither key holds
        // an array, photos stays empty and every URL slot stays "".
        if (photosJsonArray == null || photosJsonArray.length() == 0) {
            photosJsonArray = json.optJSONArray("photos");
        }
        if (photosJsonArray != null) {
            for (int i = 0; i < photosJsonArray.length(); i++) {
                JSONObject photoJson = photosJsonArray.optJSONObject(i);
                Photo photo = new Photo(photoJson);
                // User, postedDate and shop must already be parsed at this point, because each
                // Photo receives the same references.
                photo.user = user;
                photo.postedDate = postedDate;
                photo.shop = shop;
                photos.add(photo);
            }
            int loopNum;
            // Caps how many slots get filled. For example, 3 photos fill slots 1 to 3, 12 photos
            // fill slots 1 to 12, and 25 photos fill only slots 1 to 5 because loopNum becomes 5.
            if (photos.size() < 20) {
                loopNum = photos.size();
            } else {
                loopNum = 5;
            }
            for (int i=0;i<loopNum;i++){
                if (i==0){
                    // Each URL is the photo's prefix, then a size string, then its suffix; every
                    // slot gets the 240x240 size.
                    photoUrl1 = photos.get(0).prefix + "240x240" + photos.get(0).suffix;
                    // When exactly one photo is present, the first slot is overwritten with the
                    // larger 500x500 size.
                    if (loopNum==1)
                        photoUrl1 = photos.get(0).prefix + "500x500" + photos.get(0).suffix;
                } else if(i==1){
                    photoUrl2 = photos.get(1).prefix + "240x240" + photos.get(1).suffix;
                } else if(i==2){
                    photoUrl3 = photos.get(2).prefix + "240x240" + photos.get(2).suffix;
                } else if(i==3){
                    photoUrl4 = photos.get(3).prefix + "240x240" + photos.get(3).suffix;
                } else if(i==4){
                    photoUrl5 = photos.get(4).prefix + "240x240" + photos.get(4).suffix;
                }else if(i==5){
                    photoUrl6 = photos.get(5).prefix + "240x240" + photos.get(5).suffix;
                } else if(i==6){
                    photoUrl7 = photos.get(6).prefix + "240x240" + photos.get(6).suffix;
                } else if(i==7){
                    photoUrl8 = photos.get(7).prefix + "240x240" + photos.get(7).suffix;
                } else if(i==8){
                    photoUrl9 = photos.get(8).prefix + "240x240" + photos.get(8).suffix;
                } else if(i==9){
                    photoUrl10 = photos.get(9).prefix + "240x240" + photos.get(9).suffix;
                }else if(i==10){
                    photoUrl11 = photos.get(10).prefix + "240x240" + photos.get(10).suffix;
                } else if(i==11){
                    photoUrl12 = photos.get(11).prefix + "240x240" + photos.get(11).suffix;
                } else if(i==12){
                    photoUrl13 = photos.get(12).prefix + "240x240" + photos.get(12).suffix;
                } else if(i==13){
                    photoUrl14 = photos.get(13).prefix + "240x240" + photos.get(13).suffix;
                } else if(i==14){
                    photoUrl15 = photos.get(14).prefix + "240x240" + photos.get(14).suffix;
                }else if(i==15){
                    photoUrl16 = photos.get(15).prefix + "240x240" + photos.get(15).suffix;
                } else if(i==16){
                    photoUrl17 = photos.get(16).prefix + "240x240" + photos.get(16).suffix;
                } else if(i==17){
                    photoUrl18 = photos.get(17).prefix + "240x240" + photos.get(17).suffix;
                } else if(i==18){
                    photoUrl19 = photos.get(18).prefix + "240x240" + photos.get(18).suffix;
                } else if(i==19){
                    photoUrl20 = photos.get(19).prefix + "240x240" + photos.get(19).suffix;
                }
            }
        }
        likeCount = json.optInt("like_count", 0);
        commentCount = json.optInt("comment_count", 0);
        liked = json.optBoolean("liked", false);
    }

    /**
     * Works on the argument list, not the photos field, and leaves both lists unchanged. It clears
     * all twenty slots first so that no URL from the constructor survives. It then copies each
     * photo's url as is, with no size inserted, into at most five slots; for example, two photos
     * fill slots 1 and 2 and leave the rest "".
     */
    public void updatePhotoUrls(ArrayList<Photo> photos){
        int loopNum;
        if (photos.size() < 5)
            loopNum = photos.size();
        else
            loopNum = 5;
        photoUrl1 = "";
        photoUrl2 = "";
        photoUrl3 = "";
        photoUrl4 = "";
        photoUrl5 = "";
        photoUrl6 = "";
        photoUrl7 = "";
        photoUrl8 = "";
        photoUrl9 = "";
        photoUrl10 = "";
        photoUrl11 = "";
        photoUrl12 = "";
        photoUrl13 = "";
        photoUrl14 = "";
        photoUrl15 = "";
        photoUrl11 = "";
        photoUrl12 = "";
        photoUrl13 = "";
        photoUrl14 = "";
        photoUrl15 = "";
        photoUrl16 = "";
        photoUrl17 = "";
        photoUrl18 = "";
        photoUrl19 = "";
        photoUrl20 = "";
        for (int i =0;i<loopNum;i++){
            if (i==0){
                photoUrl1 = photos.get(0).url;
            } else if(i==1){
                photoUrl2 = photos.get(1).url;
            } else if(i==2){
                photoUrl3 = photos.get(2).url;
            } else if(i==3){
                photoUrl4 = photos.get(3).url;
            } else if(i==4){
                photoUrl5 = photos.get(4).url;
            }
        }
    }

    @Override
    public FeedViewHolder getViewHolder(Context context, View view) {
        // The context argument is not used here.
        return new ReviewViewHolder(view, hideUser);
    }

    @Override
    public int getFeedType() {
        return FeedItemType.REVIEW;
    }

    @Override
    public int getViewResource() {
        return R.layout.item_review;
    }
}
