/*
 * Builds paged GET requests for feeds and review lists; each nested class assembles a query path
 * and passes it, with null params and the caller's listeners, to ApiRequest. The /feed and /recent
 * variants add the selected country from UserSettings and narrow by state or city when those are
 * given. The /review/feed variants choose the popular, category or nearby list through the type
 * parameter. Every request asks for a count of 10.
 */
package com.renronix.networking;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;
import com.renronix.utils.UserSettings;

import org.json.JSONObject;

public class FeedAPI {

    public static class RecentFeed extends ApiRequest{
        /**
         * page is an Integer, so a null page is appended as the text "null".
         */
        public RecentFeed(String userId, Integer page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/feed?key=" + Constants.API_KEY + "&page=" + page + "&count=10&user_id=" + userId + "&selected_country=" + UserSettings.getSelectedCountryCode(), Request.Method.GET, null, listener, errorListener);
        }

        /**
         * Overload scoped to a place: city and state go through Uri.encode, and the country still
         * comes from UserSettings.
         */
        public RecentFeed(String userId, Integer page, String state, String city, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/feed?key=" + Constants.API_KEY + "&page=" + page + "&count=10&user_id=" + userId + "&selected_city=" + Uri.encode(city) + "&selected_state=" + Uri.encode(state) +
                            "&selected_country=" + UserSettings.getSelectedCountryCode(), Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class RecentFeedFollow extends ApiRequest{
        public RecentFeedFollow(String userId, Integer page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Same query as RecentFeed, plus friends_only=true.
            super("/feed?key=" + Constants.API_KEY + "&page=" + page + "&count=10&user_id=" + userId + "&friends_only=true&selected_country="
                            + UserSettings.getSelectedCountryCode(),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    // Recent
    public static class RecentReviewsCity extends ApiRequest { //By City
        /**
         * Sends friends_only=false explicitly and narrows by the encoded city and state within the
         * selected country.
         */
        public RecentReviewsCity(int page, String userId, String state, String city, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/recent?key=" + Constants.API_KEY + "&count=10&page=" + page + "&user_id=" + userId + "&friends_only=false&selected_city=" + Uri.encode(city) + "&selected_state=" + Uri.encode(state) +
                            "&selected_country=" + UserSettings.getSelectedCountryCode(),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class RecentReviewsState extends ApiRequest { //By State
        /**
         * Drops the city filter of RecentReviewsCity and keeps state and country.
         */
        public RecentReviewsState(int page, String userId, String state, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/recent?key=" + Constants.API_KEY + "&count=10&page=" + page + "&user_id=" + userId + "&friends_only=false&selected_state=" + Uri.encode(state) +
                            "&selected_country=" + UserSettings.getSelectedCountryCode(),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class RecentReviews extends ApiRequest { //By Country
        /**
         * Country-wide variant whose only place filter is the selected country.
         */
        public RecentReviews(int page, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/recent?key=" + Constants.API_KEY + "&count=10&page=" + page + "&user_id=" + userId + "&friends_only=false&selected_country=" + UserSettings.getSelectedCountryCode(),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    // Popular
    public static class PopularReviews extends ApiRequest {
        public PopularReviews(String userId, Integer page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The /review/feed variants send no country filter; type=popular picks the list.
            super("/review/feed?type=popular&key=" + Constants.API_KEY + "&user_id=" + userId + "&page=" + page + "&count=10",
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class CategoryReviews extends ApiRequest {
        public CategoryReviews(String userId, Integer page, String category, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // category is appended as given, without encoding.
            super("/review/feed?key=" + Constants.API_KEY + "&user_id=" + userId + "&page=" + page + "&type=categories&category=" + category + "&count=10",
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class NearbyReviews extends ApiRequest {
        public NearbyReviews(String userId, Integer page, String location, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // location is sent as user_location as given, without encoding.
            super("/review/feed?key=" + Constants.API_KEY + "&user_id=" + userId + "&page=" + page + "&type=nearby&user_location=" + location + "&count=10",
                    Request.Method.GET, null, listener, errorListener);
        }
    }

}
