/*
 * Concierge requests: a GET for the approved-order total of one shop on the business API, POSTs
 * that place or cancel an order with form data, and GETs of the concierge listing with or without
 * a search query.
 */
package com.renronix.networking;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;

import java.util.Map;

import org.json.JSONObject;

public class ConciergeAPI {
    public static class GetTotalBook extends ApiRequest {
        public GetTotalBook(String shopPublicId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The base is the business API and the status filter is fixed at approved; only the
            // shop id varies.
            super(Constants.BUSINESS_API_URL, "/concierge/order/total_order/?format=json&id=" + shopPublicId+"&status=approved" ,
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class CancelOrder extends ApiRequest {
        public CancelOrder(Map<String, String> data, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // data becomes the form body; the API key stays in the query string.
            super("/concierge/order/cancel?key=" + Constants.API_KEY, Request.Method.POST, data, listener, errorListener);
        }
    }

    public static class Order extends ApiRequest {
        public Order(Map<String, String> data, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/concierge/order?key=" + Constants.API_KEY, Request.Method.POST, data, listener, errorListener);
        }
    }

    public static class Show extends ApiRequest {
        public Show(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Without a query, the listing is requested with only the API key.
            super("/concierge?key=" + Constants.API_KEY, Request.Method.GET, null, listener, errorListener);
        }

        /**
         * query is URL encoded, so it may contain reserved characters.
         */
        public Show(String query, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/concierge?key=" + Constants.API_KEY +
                            "&query=" + Uri.encode(query),
                    Request.Method.GET, null, listener, errorListener);
        }
    }
}
