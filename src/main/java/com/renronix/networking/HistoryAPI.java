/*
 * Builds GET requests for a user's shop view history and bookmarks, paged 10 at a time, and for
 * their bookings. Each is keyed by the given userId and answered through the caller's listeners.
 */
package com.renronix.networking;

import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;

import org.json.JSONObject;

public class HistoryAPI {

    public static class HistoryList extends ApiRequest {
        public HistoryList(String userId, Integer page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // userId becomes a path segment, and a null page is appended as the text "null".
            super("/user/" + userId + "/shopviews?key=" + Constants.API_KEY + "&page=" + page + "&count=10", Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class BookmarkList extends ApiRequest {
        public BookmarkList(String userId, Integer page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/user/" + userId + "/bookmarks?key=" + Constants.API_KEY + "&page=" + page + "&count=10", Request.Method.GET, null, listener, errorListener);
        }
    }

    public static class BookingList extends ApiRequest {
        public BookingList(String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Unlike the other two requests, userId goes in the query and there is no paging.
            super("/show?key=" + Constants.API_KEY + "&user_id=" + userId, Request.Method.GET, null, listener, errorListener);
        }
    }
}
