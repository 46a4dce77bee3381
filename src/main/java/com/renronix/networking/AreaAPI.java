/*
 * Two GET requests on Constants.API_URL with the API key: the areas of one prefecture, whose id
 * goes into the path as given, and the full prefecture list. Neither sends form data.
 */
package com.renronix.networking;

import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;

import org.json.JSONObject;

public class AreaAPI {

    public static class AreaByPref extends ApiRequest {
        public AreaByPref(String id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/prefecture/" + id + "/areas?key=" + Constants.API_KEY, Request.Method.GET, null, listener, errorListener);
        }
    }
    public static class PrefList extends ApiRequest {
        public PrefList( Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/prefecture/list?key=" + Constants.API_KEY, Request.Method.GET, null, listener, errorListener);
        }
    }
}
