/*
 * Coupon requests: a POST that marks a coupon as read, a paged list filtered by country and
 * optionally by state and city, and a GET of one coupon for a user.
 */
package com.renronix.networking;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;
import com.renronix.utils.UserSettings;

import java.util.Map;

import org.json.JSONObject;

public class CouponAPI {
    public static class Read extends ApiRequest {
        /**
         * Both listeners are empty, so the outcome and any error are dropped; the caller only
         * builds the request and calls start.
         */
        public Read(Map<String, String> data) {
            super("/coupon/read?key=" + Constants.API_KEY, Request.Method.POST, data,
                    jsonObject -> {

                    },

                    error -> {
                    });
        }
    }

    public static class GetCoupons extends ApiRequest {
        /**
         * The country always comes from UserSettings at construction.
         */
        public GetCoupons(int page, int count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // page and count are written as given, so page 2 and count 20 give "&page=2&count=20".
            super("/coupon/list?key=" + Constants.API_KEY +
                           "&page=" + page +
                           "&count=" + count +
                           "&selected_country="+ UserSettings.getSelectedCountryCode(),
                   Request.Method.GET, null, listener, errorListener);
        }
        /**
         * The argument order, state then city, is the reverse of the query order.
         */
        public GetCoupons(int page, int count, String state, String city, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // City and state are Uri.encode'd, so "Kuala Lumpur" is sent as "Kuala%20Lumpur".
            super("/coupon/list?key=" + Constants.API_KEY +
                            "&page=" + page +
                            "&count=" + count +
                            "&selected_city=" + Uri.encode(city) +
                            "&selected_state=" + Uri.encode(state) +
                            "&selected_country="+ UserSettings.getSelectedCountryCode(),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class Show extends ApiRequest {
        public Show(String couponId, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The coupon id goes into the path and the user id into the query, both as given.
            super("/coupon/" + couponId + "/show?key=" + Constants.API_KEY + "&user_id=" + userId, Request.Method.GET, null, listener, errorListener);
        }
    }
}
