/*
 * Requests for hotel details, hotel categories, adding hotels, and creating, editing, removing,
 * liking and listing posts. The add, edit and remove calls POST a caller-built params map
 * unchanged, so the field names are the caller's responsibility. Like and unlike build their own
 * map from the user id and post id and discard the outcome. Post and like listings attach the
 * stored user from UserSettings as app_user_id.
 */
package com.renronix.networking;

import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;
import com.renronix.models.Post;
import com.renronix.utils.UserSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HotelAPI {

    public static class Show extends ApiRequest {
        public Show(String hotelId, String UserId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/hotel/" + hotelId + "/show?key=" + Constants.API_KEY + "&user_id=" + UserId, Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class HotelCategory extends ApiRequest {
        public HotelCategory(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Fetches the category list from a fixed numbered path; nothing is read from
            // UserSettings.
            super("/place/categories/1?key=" + Constants.API_KEY, Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class AddNewHotel extends ApiRequest {
        public AddNewHotel(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // For a hotel entered by hand; AddFoursquareHotel is for one taken from the venue
            // service, and both only forward params.
            super("/hotel/addbyuser?key=" + Constants.API_KEY, Request.Method.POST, params, listener, errorListener);
        }
    }

    public static class AddFoursquareHotel extends ApiRequest {
        public AddFoursquareHotel(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/hotel/addbyfoursquare?key=" + Constants.API_KEY, Request.Method.POST, params, listener, errorListener);
        }
    }

    public static class AddPost extends ApiRequest {
        public AddPost(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/post/add?key=" + Constants.API_KEY, Request.Method.POST, params, listener, errorListener);
        }
    }

    public static class AddPostImage extends ApiRequest {
        public AddPostImage(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/post/addimage?key=" + Constants.API_KEY, Request.Method.POST, params, listener, errorListener);
        }
    }

    public static class PostsList extends ApiRequest {
        public PostsList(int hotelId, String userId, int page, int count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // hotelId is an int here while Show takes a String. user_id is the caller's argument
            // and app_user_id the stored user, and the two may differ.
            super("/hotel/" + hotelId + "/posts?key=" + Constants.API_KEY + "&user_id=" + userId + "&page=" + page + "&count=" + count + "&app_user_id=" + UserSettings.getUserId(), Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class LikePost extends ApiRequest {
        public LikePost(String userId, Post post) {
            // Double-brace initialization builds an anonymous HashMap subclass, and post.id is
            // turned into text with String.valueOf. Both listeners are empty, so a failure is not
            // reported.
            super("/post/like?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>(){{
                    put("user_id", userId);
                    put("id", String.valueOf(post.id));
            }}, response -> {}, error -> {});
        }
    }

    public static class UnlikePost extends ApiRequest {
        public UnlikePost(String userId, Post post) {
            // Sends the same fields as LikePost; only the path differs.
            super("/post/unlike?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>(){{
                put("user_id", userId);
                put("id", String.valueOf(post.id));
            }}, response -> {}, error -> {});
        }
    }

    public static class GetHotelPostLikeUsers extends ApiRequest {
        public GetHotelPostLikeUsers(String postId, int page, int count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The caller controls page and count here, unlike the fixed page sizes in the feed
            // requests.
            super("/post/" + postId + "/likes?key=" + Constants.API_KEY + "&page=" + page + "&count=" + count + "&app_user_id=" + UserSettings.getUserId(),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class EditPost extends ApiRequest {
        public EditPost(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Edit and remove forward params unchanged, like the add calls.
            super("/post/edit?key=" + Constants.API_KEY, Request.Method.POST, params, listener, errorListener);
        }
    }

    public static class RemovePost extends ApiRequest {
        public RemovePost(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/post/remove?key=" + Constants.API_KEY, Request.Method.POST, params, listener, errorListener);
        }
    }
}
