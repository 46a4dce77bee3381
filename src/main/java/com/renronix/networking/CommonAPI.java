/*
 * Groups small request classes for unrelated endpoints. Each one only assembles a URL, method and
 * form data in its constructor and inherits header, retry and JSON handling from ApiRequest, so
 * callers construct one and call start. Most go to Constants.API_URL with the API key in the
 * query. The others pass their own base through the two-part constructor and still get the token
 * header. Values from UserSettings are read when the request is constructed, not when it is sent.
 */
package com.renronix.networking;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;
import com.renronix.models.AppVersion;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class CommonAPI {

    public static class GetWhatsappLink extends ApiRequest {
        /**
         * Asks about a tour: the query carries the tour id and the current user id.
         */
        public GetWhatsappLink(int tourId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/whatsapp/asktour?key=" + Constants.API_KEY
                            + "&receiver=60100000000"
                            + "&tour_id=" + tourId
                            + "&user_id=" + UserSettings.getUserId(),

                    Request.Method.GET, null, listener, errorListener);
        }

        /**
         * Asks about a booking, sending the confirmation id and booking name in place of a tour
         * id.
         */
        public GetWhatsappLink(String confirmationId, String bookingName, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/whatsapp/askbooking?key=" + Constants.API_KEY
                            + "&receiver=60100000000"
                            + "&ref_id=" + confirmationId
                            + "&booking_name=" + bookingName
                            + "&user_id=" + UserSettings.getUserId(),

                    Request.Method.GET, null, listener, errorListener);
        }
    }
    public static class SubmitInterest extends ApiRequest {
        /**
         * City and state are Uri.encode'd and go in the query together with the user id and
         * country code. data is sent as the form body of the POST.
         */
        public SubmitInterest(Map<String, String> data, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/addrequest?key=" + Constants.API_KEY
                            + "&city=" + Uri.encode(UserSettings.getSelectedCity())
                            + "&state=" + Uri.encode(UserSettings.getSelectedState())
                            + "&requestfor=restaurant"
                            + "&user_id=" + UserSettings.getUserId()
                            +"&country="+ UserSettings.getSelectedCountryCode(),

                    Request.Method.POST, data, listener, errorListener);
        }
    }


    public static class GetInstagramPhotos extends ApiRequest {
        /**
         * link is the whole URL and the path is empty, so the request goes exactly to link; the
         * token header is still added.
         */
        public GetInstagramPhotos(String link, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(link, "", Request.Method.GET, null, listener, errorListener);

            Timber.d("Link: " + link);
        }
    }

    public static class UserFlags extends ApiRequest {
        /**
         * userId goes into the path; only the API key is in the query.
         */
        public UserFlags(String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/user/" + userId + "/flags?key=" + Constants.API_KEY, Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class FlagUser extends ApiRequest {
        /**
         * The request carries its own listeners, which only show a toast. An empty flags string
         * means the flags are cleared.
         */
        public FlagUser(String userId, String flags) {
            super("/user/updateflags?key=" + Constants.API_KEY, Request.Method.POST,
                    new HashMap<String, String>() {
                        {
                            put("user_id", userId);
                            put("flags", flags);
                        }
                    },

                    jsonObject -> {
                        // Example: flags "" shows "All flags removed", and flags "spam" shows
                        // "User Flagged as: spam".
                        if (flags.isEmpty())
                            Utils.INSTANCE.showToastWithStatus("All flags removed");
                        else
                            Utils.INSTANCE.showToastWithStatus("User Flagged as: " + flags);
                    },

                    volleyError -> Utils.INSTANCE.showToastWithStatus("Error, try again"));
        }
    }

    public static class FlagUserList extends ApiRequest {
        public FlagUserList(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/userflags?key=" + Constants.API_KEY, Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class GetFormattedAddress extends ApiRequest {
        /**
         * lat and lng are strings appended to the query as given.
         */
        public GetFormattedAddress(String lat, String lng, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/location/fromcoordinate?key=" + Constants.API_KEY + "&lat=" + lat + "&lng=" + lng,
                    Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class GetTimeZone extends ApiRequest {
        /**
         * The base already ends in a query holding the timestamp, so the path starts with
         * "&location="; the two are simply concatenated.
         */
        public GetTimeZone(String location, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(Constants.GOOGLE_API_URL + "/timezone/json?"
                            + "timestamp=1458000000",

                    "&location=" + location, Request.Method.GET, null, listener, errorListener);

            Timber.d("Link: " + Constants.GOOGLE_API_URL + "/timezone/json?timestamp=1458000000" + "&location=" + location);
        }
    }

    public static class GetAdsSettings extends ApiRequest {
        public GetAdsSettings( Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Sent to the banner API base rather than Constants.API_URL; the path fixes the prefix
            // query to android.
            super(Constants.BANNER_API_URL,"/settings/?prefix=android", Request.Method.GET, null, listener, errorListener);

            Timber.d("Link: " +  Constants.BANNER_API_URL + "/settings/?prefix=android");
        }
    }

    public static class GetAddress extends ApiRequest {
        public GetAddress(String latLng, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The URL is the geocode base, then "latlng=", then latLng as given; no API key is
            // added here.
            super(Constants.GOOGLE_API_URL + "/geocode/json?",
                                    "latlng=" + latLng,

                    Request.Method.GET, null, listener, errorListener);

            Timber.d("Link: " + Constants.GOOGLE_API_URL + "/geocode/json?" + "&latlng=" + latLng);
        }
    }

    public static class SendReservation extends ApiRequest {
        /**
         * data becomes the form body, while the API key stays in the query.
         */
        public SendReservation(Map<String, String> data, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/sendreservation?key=" + Constants.API_KEY,
                    Request.Method.POST, data, listener, errorListener);
        }
    }

    public static class GetReservationSettings extends ApiRequest {
        public GetReservationSettings(String shopPublicId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The whole URL sits in the base argument and the path is empty; it targets the
            // business API for one shop.
            super(Constants.BUSINESS_API_URL+"/shops/" + shopPublicId + "/booking_table_settings","",
                    Request.Method.GET, null, listener, errorListener);

            Timber.d("Link: " + Constants.BUSINESS_API_URL+"/shops/" + shopPublicId + "/booking_table_settings");
        }
    }

    public static class SendReport extends ApiRequest {
        public SendReport(Map<String, String> data, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/sendreport?key=" + Constants.API_KEY + "",
                    Request.Method.POST, data, listener, errorListener);
        }
    }
    public static class GetBentoList extends ApiRequest {
        public GetBentoList(String restoId, Integer page, Integer count, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // page and count must not be null, because toString is called on them. Page 1 and
            // count 10 give "&page=1&count=10".
            super(Constants.BENTO_API_URL,  "/bentos?restaurant_public_id="+restoId+"&page="+page.toString()+"&count="+ count.toString(),
                    Request.Method.GET, null, listener, errorListener);

        }
    }

    public static class GetLatestPointCount extends ApiRequest {
        public GetLatestPointCount( Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/pointcounts?key="+Constants.API_KEY, Request.Method.GET, null, listener, errorListener);

        }
    }

    public static class SendRegisterSurvey extends ApiRequest {
        public SendRegisterSurvey(Map<String, String> data, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/registersurvey?key=" + Constants.API_KEY,Request.Method.POST, data, listener, errorListener);
        }
    }

    public static class GetRegisterSurvey extends ApiRequest {
        public GetRegisterSurvey( Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/registersurvey?key=" + Constants.API_KEY,Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class GetLatestAppVersion extends ApiRequest {
        public GetLatestAppVersion(AppVersionCallback callback) {
            super(Constants.API_BASE_URL, "/app/versions/", Request.Method.GET, null, jsonObject -> {
                // The built-in listener reads the "android" object. When that object is missing,
                // or callback is null, nothing is delivered.
                JSONObject androidVersion = jsonObject.optJSONObject("android");
                if (androidVersion != null) {
                    AppVersion appVersion = new AppVersion(androidVersion);
                    if (callback != null) callback.onSuccess(appVersion);
                }
            }, null);
        }
    }

    /**
     * Receives the parsed version only when the reply holds an "android" object.
     */
    public interface AppVersionCallback {
        void onSuccess(AppVersion appVersion);
    }
}
