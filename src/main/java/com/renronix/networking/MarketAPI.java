/*
 * Defines one Volley request type per marketplace endpoint. Each constructor builds a relative
 * path holding the API key, picks GET or POST, and passes params and callbacks to ApiRequest.
 * Reads carry all their arguments in the query string and send no body params, while writes post a
 * map built by the caller. Like and unlike build their own two-entry map from the post and install
 * empty listeners, so their outcome never reaches the caller. Any user id read from UserSettings
 * is captured when the request object is constructed.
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

public class MarketAPI {
    static public class RemovePost extends ApiRequest {
        public RemovePost(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Only the API key is in the URL, so which post to remove and who asks depend entirely
            // on the keys the caller puts in params.
            super(String.format("/post/remove?key=%s",
                    Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
        }
    }

    static public class EditPost extends ApiRequest {
        public EditPost(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(String.format("/post/edit?key=%s",
                    Constants.API_KEY), Request.Method.POST, params, listener, errorListener);
        }
    }

    static public class GetMarketPostLikeUsers extends ApiRequest {
        public GetMarketPostLikeUsers(String id, final int page, final int count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The id is concatenated straight into the path, so post 7, page 2, count 20 yields
            // /post/7/likes?key=...&page=2&count=20&app_user_id= followed by the current settings
            // user id.
            super("/post/" + id + "/likes?key=" + Constants.API_KEY + "&page=" + page + "&count=" + count
                    + "&app_user_id=" + UserSettings.getUserId(),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    static public class UnlikePost extends ApiRequest {
        /**
         * Both listeners are empty lambdas, so success and failure are dropped and the caller gets
         * no confirmation of the new like state.
         */
        public UnlikePost(final String userId, final Post post) {
            super(String.format("/post/unlike?key=%s",
                    Constants.API_KEY), Request.Method.POST, new HashMap<String, String>() {{
                        put("user_id", userId);
                        // post.id is read inside the map initializer during construction, so a
                        // null post throws NullPointerException before any request exists.
                        put("id", String.valueOf(post.id));
                    }}, (object) -> {
            }, (error) -> {
            });
        }
    }

    static public class LikePost extends ApiRequest {
        /**
         * Sends the same user_id and id keys as UnlikePost; only the path differs.
         */
        public LikePost(final String userId, final Post post) {
            super(String.format("/post/like?key=%s", Constants.API_KEY), Request.Method.POST, new HashMap<String, String>() {{
                put("user_id", userId);
                put("id", String.valueOf(post.id));
            }}, (object) -> {
            }, (error) -> {
            });
        }
    }

    static public class PostsList extends ApiRequest {
        public PostsList(int id, String userId, int page, int count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Sends two user ids: user_id from the caller and app_user_id read from UserSettings
            // at construction, and the two need not match. The market id is an int, so it always
            // renders as plain digits.
            super("/market/" + id + "/posts?key=" + Constants.API_KEY + "&user_id=" + userId + "&page=" + page
                    + "&count=" + count + "&app_user_id=" + UserSettings.getUserId(),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    static public class AddPostImage extends ApiRequest {
        public AddPostImage(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(String.format("/post/addimage?key=%s",
                    Constants.API_KEY), Request.Method.POST, params, listener, errorListener);

        }
    }

    static public class AddPost extends ApiRequest {
        public AddPost(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(String.format("/post/add?key=%s",
                    Constants.API_KEY), Request.Method.POST, params, listener, errorListener);

        }
    }

    static public class AddFoursquareMarket extends ApiRequest {
        public AddFoursquareMarket(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Differs from AddNewMarket only in its path; both rely on the caller's params for
            // every market field.
            super(String.format("/market/addbyfoursquare?key=%s",
                    Constants.API_KEY), Request.Method.POST, params, listener, errorListener);

        }
    }

    static public class AddNewMarket extends ApiRequest {
        public AddNewMarket(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(String.format("/market/addbyuser?key=%s",
                    Constants.API_KEY), Request.Method.POST, params, listener, errorListener);

        }
    }

    static public class MarketCategory extends ApiRequest {
        public MarketCategory(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Takes no arguments and the path is fixed, so every instance fetches the same
            // category list.
            super(String.format("/place/categories/2?key=%s", Constants.API_KEY),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    static public class Show extends ApiRequest {
        public Show(String id, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // String.format renders a null id or userId as the text null instead of failing.
            super(String.format("/market/%s/show?key=%s&user_id=%s", id, Constants.API_KEY, userId),
                    Request.Method.GET, null, listener, errorListener);
        }
    }
}
