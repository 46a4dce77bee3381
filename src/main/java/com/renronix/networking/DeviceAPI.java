/*
 * Groups the device lifecycle calls as nested ApiRequest subclasses, each building its path, HTTP
 * method and form fields in its constructor and passing them to the ApiRequest base. Login and
 * Logout keep the unseen push-notification counts stored in UserSettings in step with the server.
 * Register and Info hand results to the caller's listeners, and UpdateToken discards its outcome.
 */
package com.renronix.networking;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;
import com.renronix.utils.DeviceUtils;
import com.renronix.utils.UserSettings;

import java.util.HashMap;

import org.json.JSONObject;

public class DeviceAPI {

    /**
     * Posts user_id and uuid as form fields, and on success copies the server's per-type unseen
     * counts into UserSettings; the empty error listener drops any failure.
     */
    public static class Login extends ApiRequest {
        public Login(String userId, String uuid, Context context) {
            super("/device/login?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>(){{
                put("user_id", userId);
                put("uuid", uuid);
            }}, response -> {
                // If unseen_pn_count is absent, nothing is written and the stored counts stay. If
                // a key is missing, optInt yields 0 for it, so {"activities": 3} stores activity 3
                // and news 0.
                JSONObject unseen_pn_count = response.optJSONObject("unseen_pn_count");
                if (unseen_pn_count != null) {
                    int activity = unseen_pn_count.optInt("activities", 0);
                    int news = unseen_pn_count.optInt("news", 0);
                    UserSettings.setUnseenPNCount("pn_type_activity", activity);
                    UserSettings.setUnseenPNCount("pn_type_news", news);
                }
            }, error -> {});
        }
    }

    public static class Logout extends ApiRequest {
        public Logout(String userId, String uuid) {
            super("/device/logout?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>(){{
                put("user_id", userId);
                put("uuid", uuid);
            }}, response -> {
                // The counts reset only when the logout request succeeds.
                UserSettings.setUnseenPNCount("pn_type_activity", 0);
                UserSettings.setUnseenPNCount("pn_type_news", 0);
            }, error -> {});
        }
    }

    public static class Register extends ApiRequest {
        public Register(String userId, String uuid, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/device/register?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>(){{
                put("user_id", userId);
                put("uuid", uuid);
            }}, listener, errorListener);
        }
    }

    public static class Info extends ApiRequest {
        public Info(Context context, String userId, String uuid, String useragent, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // A null userId leaves user_id out of the query rather than sending the text "null".
            // The time zone goes through Uri.encode, while the other values are appended as given.
            super(userId != null ? "/device/info?key=" + Constants.API_KEY + "&uuid=" + uuid + "&user_agent=" + useragent + "&user_id=" + userId
                            + "&tz=" + Uri.encode(DeviceUtils.getTimeZone()) +"&cc=" + DeviceUtils.getCountryCode(context) :
                            "/device/info?key=" + Constants.API_KEY + "&uuid=" + uuid + "&user_agent=" + useragent
                            + "&tz=" + Uri.encode(DeviceUtils.getTimeZone()) +"&cc=" + DeviceUtils.getCountryCode(context),
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class UpdateToken extends ApiRequest {
        public UpdateToken(String userId, String uuid, String token) {
            super("/device/updatetoken?key=" + Constants.API_KEY, Request.Method.POST, new HashMap<String, String>(){{
                put("user_id", userId);
                put("uuid", uuid);
                // Both listeners are empty, so the caller gets no signal whether the token was
                // stored.
                put("token", token);
            }}, response -> {}, error -> {});
        }
    }

}
