/*
 * Wraps third-party venue queries and two backend lookups by an external venue id. ShopsNearby,
 * ShopsList and ShopImage pass a caller-built encodedParams string plus a suffix to ApiRequest's
 * two-string constructor. The two Validate classes build an ordinary backend path carrying the API
 * key.
 */
package com.renronix.networking;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;

import org.json.JSONObject;

import timber.log.Timber;

public class FoursquareAPI {

    public static class ShopsNearby extends ApiRequest {
        public ShopsNearby(String encodedParams, String currentLocation, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The suffix adds the current location as ll, and the debug log prints the same
            // combined string.
            super(encodedParams, "&ll=" + currentLocation, Request.Method.GET, null, listener, errorListener);
            Timber.d("Link: " + encodedParams + "&ll=" + currentLocation);
        }
    }

    public static class ShopsList extends ApiRequest {
        public ShopsList(String encodedParams, String query, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The query is Uri-encoded in the request but logged unencoded.
            super(encodedParams, "&query=" + Uri.encode(query), Request.Method.GET, null, listener, errorListener);
            Timber.d("Link: " + encodedParams + "&query=" + query);
        }
    }

    public static class ShopImage extends ApiRequest {
        public ShopImage(String encodedParams, String venueId, String versionId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // venueId and versionId are joined with no separator, so the caller supplies any
            // delimiter inside them.
            super(encodedParams, venueId + versionId, Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class ValidateFoursquareId extends ApiRequest {
        public ValidateFoursquareId(String foursquareId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Looks up a shop by its external id, flagged with is_foursquare_id=true.
            super("/shop/" + foursquareId + "/show?key=" + Constants.API_KEY + "&is_foursquare_id=true", Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class ValidatePlaceFoursquareId extends ApiRequest {
        public ValidatePlaceFoursquareId(String foursquareId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Looks up a place through getbysource, with source=foursquare and the id as
            // reference.
            super("/place/getbysource?key=" + Constants.API_KEY + "&source=foursquare&reference=" + foursquareId, Request.Method.GET, null, listener, errorListener);
        }
    }

}
