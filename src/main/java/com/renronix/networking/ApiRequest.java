/*
 * Base request for most API calls: it builds the URL, sends form parameters, adds the token header
 * and turns the reply into a JSONObject. Subclasses only supply a path, method and data in the
 * constructor. Volley then calls getHeaders and getParams while sending, and parseNetworkResponse
 * before deliverResponse passes the result to the listener. Every parse outcome is reported to
 * postEvent.
 */
package com.renronix.networking;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.renronix.Constants;
import com.renronix.utils.UserSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class ApiRequest extends Request<JSONObject> {
    private final Response.Listener<JSONObject> listener;
    private Map<String, String> data;

    private static final int maxNumRetries = 1;//0 means no retry
    private static final int initialTimeoutMs = 10000;//10s
    private static final float backoffMultiplier = 1f;

    /**
     * The full URL is Constants.API_URL plus path, with any query already in path; data may be
     * null, which gives no form body.
     */
    public ApiRequest(String path, int method, Map<String, String> data, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, Constants.API_URL + path, errorListener);
        this.data = data;
        this.listener = listener;
        Timber.d("Fetching url: " + Constants.API_URL + path);

        setRetryPolicy(new DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier));
    }

    public ApiRequest(String url, String path, int method, Map<String, String> data, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url + path, errorListener);
        this.data = data;
        this.listener = listener;
        Timber.d("Fetching url: " + url + path);
        setRetryPolicy(new DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier));
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Only POST gets the form Content-Type. The token scheme then follows the same
        // CHAT_API_URL rule as the multipart request.
        if (getMethod() == Method.POST) {
            headers.put("Content-Type", "application/x-www-form-urlencoded");
        }

        if (getUrl().contains(Constants.CHAT_API_URL))
            headers.put("Authorization", "HN-Token " + UserSettings.getUserToken());
        else
            headers.put("Authorization", "Token " + UserSettings.getUserToken());

        return headers;
    }

    /**
     * For POST and PUT, Volley form-encodes this map into the body using getParamsEncoding; for
     * GET it is not sent.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return data;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        JSONObject json;
        try {
            // Always decoded as UTF-8, whatever charset the response headers name.
            String jsonString = new String(response.data, StandardCharsets.UTF_8);

            if (jsonString.startsWith("[")) {
                JSONArray jArray = new JSONArray(jsonString);
                json = new JSONObject();
                json.accumulate("array", jArray);
            } else
                json = new JSONObject(jsonString);

            // postEvent receives true only after the JSON has parsed. Any exception gives false,
            // just before the ParseError is returned.
            postEvent(true);

            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            postEvent(false);
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        try {
            String jsonError = new String(volleyError.networkResponse.data);
            Timber.e("error ~> %s", jsonError);
        } catch (Exception ignored) {
        }

        return super.parseNetworkError(volleyError);
    }

    public void start() {
        RequestManager.getRequestQueue().add(this);
    }

    /**
     * Form-style encoding: "a b&c" becomes "a+b%26c". On failure it logs and returns an empty
     * string.
     */
    public static String encodeQuery(String query) {
        try {
            return URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Timber.e(e, e.getMessage());
            return "";
        }
    }

    /**
     * Empty hook; subclasses can override it to react to parse success or failure. It runs where
     * parseNetworkResponse runs, which is not the main thread.
     */
    public void postEvent(boolean isSuccess) {
    }
}
