/*
 * Wraps a single POST through ApiRequest that sends a caller-built parameter map to a fixed
 * endpoint, with the API key in the query string.
 */
package com.renronix.networking;

import com.android.volley.Response;
import com.renronix.Constants;

import java.util.Map;

import org.json.JSONObject;

public class UXCamAPI {
    public static class AddCam extends ApiRequest {
        public AddCam(Map<String, String> params, Response.Listener<JSONObject> resListener, Response.ErrorListener errorListener) {
            super("/adduxcam?key=" + Constants.API_KEY, Method.POST, params, resListener, errorListener);
        }
    }
}
