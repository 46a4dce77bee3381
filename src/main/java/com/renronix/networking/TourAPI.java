/*
 * Builds Volley requests for a tour service by passing the ApiRequest or APIMultipartRequest base
 * a relative path with its query string, an HTTP method, optional form parameters and the caller's
 * success and error listeners. Listing requests read the country code from UserSettings while the
 * constructor runs, so a later change of country affects only requests built afterwards. Lookups
 * use GET with no parameters. Review, booking, cancellation and photo requests send
 * caller-supplied maps, and the review and photo uploads replace the retry policy. Each request
 * object is built and queued on its own and shares only the key and the settings.
 */
package com.renronix.networking;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.renronix.Constants;
import com.renronix.utils.UserSettings;

import java.util.Map;

import org.json.JSONObject;

/**
 * Every request here carries the API key in the query string and appends its arguments as given,
 * except city and state names, which are URL encoded.
 */
public class TourAPI {

    /**
     * Pages through tours in one state, ten per page, with stateId placed in multiple_state
     * exactly as given.
     */
    public static class ShowMultiple extends ApiRequest {
        public ShowMultiple(int pageNumber, String stateId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/tourlist?key=" + Constants.API_KEY + "&count=10&page=" + pageNumber + "&selected_country="
                    + UserSettings.getSelectedCountryCode() + "&multiple_state=" + stateId, Method.GET, null, listener, errorListener);
        }

        /**
         * Same query with a category added: page 2, state "5" and filter "x" give a path ending in
         * &page=2&selected_country=…&multiple_state=5&category=x.
         */
        public ShowMultiple(int pageNumber, String stateId, String filter, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/tourlist?key=" + Constants.API_KEY + "&count=10&page=" + pageNumber + "&selected_country="
                    + UserSettings.getSelectedCountryCode() + "&multiple_state=" + stateId + "&category=" + filter, Method.GET, null, listener, errorListener);
        }
    }

    /**
     * Category-filtered listing in pages of five, where the three constructors narrow the location
     * from city and state, to state only, to country only.
     */
    public static class ShowFilter extends ApiRequest {

        public ShowFilter(int pageNumber, String filterCategory, String selectedCity, String selectedState, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/tourlist?key=" + Constants.API_KEY + "&count=5&page=" + pageNumber + "&selected_city=" + Uri.encode(selectedCity) + "&selected_state=" + Uri.encode(selectedState) + "&selected_country=" + UserSettings.getSelectedCountryCode() + "&category=" + filterCategory,
                    Method.GET, null, listener, errorListener);
        }

        public ShowFilter(int pageNumber, String filterCategory, String selectedState, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/tourlist?key=" + Constants.API_KEY + "&count=5&page=" + pageNumber + "&selected_state=" + Uri.encode(selectedState) + "&selected_country=" + UserSettings.getSelectedCountryCode() + "&category=" + filterCategory,
                    Method.GET, null, listener, errorListener);
        }

        public ShowFilter(int pageNumber, String filterCategory, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/tourlist?key=" + Constants.API_KEY + "&count=5&page=" + pageNumber + "&selected_country=" + UserSettings.getSelectedCountryCode() + "&category=" + filterCategory,
                    Method.GET, null, listener, errorListener);
        }
    }

    /**
     * Either lists tours for a city and state, five per page, or fetches a single tour by its id.
     */
    public static class Show extends ApiRequest {

        public Show(int pageNumber, String selectedCity, String selectedState, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/tourlist?key=" + Constants.API_KEY + "&count=5&page=" + pageNumber + "&selected_city=" + Uri.encode(selectedCity) + "&selected_state=" + Uri.encode(selectedState) + "&selected_country=" + UserSettings.getSelectedCountryCode(),
                    Method.GET, null, listener, errorListener);
        }

        /**
         * The id becomes a path segment, as in /tour/{id}/show, and no country code is sent.
         */
        public Show(String tourId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/tour/" + tourId + "/show?key=" + Constants.API_KEY, Method.GET, null, listener, errorListener);
        }
    }

    /**
     * display_view separates the two forms: true with no paging in the first, false with ten
     * reviews per page in the second.
     */
    public static class ReviewShow extends ApiRequest {
        public ReviewShow(int tourId, int userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/reviewtour?key=" + Constants.API_KEY + "&tour_id=" + tourId + "&display_view=true&user_id=" + userId, Method.GET, null, listener, errorListener);
        }

        public ReviewShow(int tourId, int userId, int page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/reviewtour?key=" + Constants.API_KEY + "&tour_id=" + tourId + "&display_view=false&user_id=" + userId + "&count=10&page=" + page, Method.GET, null, listener, errorListener);
        }
    }

    public static class AddReview extends ApiRequest {
        public AddReview(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/reviewtour/add?key=" + Constants.API_KEY, Method.POST, params, listener, errorListener);
            // Allows one attempt of up to 180000 ms (3 × 60 × 1000) with zero retries, so a slow
            // submission is not sent again; the backoff multiplier of 0 has no effect when there
            // are no retries.
            setRetryPolicy(new DefaultRetryPolicy(3 * 60 * 1000, // 3 minutes
                    0,
                    0.0F));
        }

        /**
         * Replaces the inherited postEvent with an empty body, so nothing the base class does at
         * that point runs for review submissions.
         */
        @Override
        public void postEvent(boolean isSuccessful) {
        }
    }

    public static class AddMultiplePhotos extends APIMultipartRequest {
        public AddMultiplePhotos(Map<String, String> params, byte[] photo, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/tourphoto/add?key=" + Constants.API_KEY, params, listener, errorListener);
            // Adds the bytes as a multipart part named image, with file name photo.jpg and type
            // image/jpeg, alongside the form params given to the base.
            putData("image", "photo.jpg", photo, "image/jpeg");
            // Same single three-minute attempt as AddReview, with no retry.
            setRetryPolicy(new DefaultRetryPolicy(3 * 60 * 1000, // 3 minutes
                    0,
                    0));
        }
    }

    public static class StateInTour extends ApiRequest {
        public StateInTour(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Takes only the listeners, and the key is the one query value sent.
            super("/tourlist/state?key=" + Constants.API_KEY, Method.GET, null, listener, errorListener);
        }
    }

    public static class AddBooking extends ApiRequest {
        /**
         * Posts the caller's map unchanged, so the caller must supply every field the booking
         * needs.
         */
        public AddBooking(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/tour/booking?key=" + Constants.API_KEY, Method.POST, params, listener, errorListener);
        }
    }

    public static class CancelBooking extends ApiRequest {
        /**
         * Cancels through its own endpoint and also posts the caller's map as given.
         */
        public CancelBooking(Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/tour/booking/cancel?key=" + Constants.API_KEY, Method.POST, params, listener, errorListener);
        }
    }
}
