/*
 * Builds request objects for the receipt endpoints. Each nested class hands its ApiRequest
 * superclass four things: a path with the key in the query string, an HTTP method, an optional
 * field map and the caller's listeners. Reads use GET with their parameters in the URL and a null
 * field map. Add, edit and remove use POST with the fields the caller supplies.
 */
package com.renronix.networking;

import com.android.volley.Response;
import com.renronix.Constants;
import com.renronix.models.Receipt;
import com.renronix.utils.UserSettings;

import java.util.Map;

import org.json.JSONObject;

public class ReceiptAPI {

    public static class GetAllReceipt extends ApiRequest {

        public GetAllReceipt(int page, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The user id is read from UserSettings when the request object is built, not when the
            // queue sends it. The page number is appended as a plain decimal.
            super("/receipt/list?key=" + Constants.API_KEY + "&page=" + page + "&user_id=" + UserSettings.getUserId(), Method.GET, null, listener, errorListener);
        }
    }

    public static class GetReceiptCurrentDate extends ApiRequest {

        public GetReceiptCurrentDate(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/receipt/dates?key=" + Constants.API_KEY + "&user_id=" + UserSettings.getUserId(), Method.GET, null, listener, errorListener);
        }
    }

    public static class GetReceiptDateSelected extends ApiRequest {

        public GetReceiptDateSelected(int page, String dateSelected, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Uses the same list path as GetAllReceipt, narrowed by receipt_date. dateSelected is
            // appended as given, without URL encoding, so it must already be in the form the
            // server accepts.
            super("/receipt/list?key=" + Constants.API_KEY + "&user_id=" + UserSettings.getUserId() + "&receipt_date=" + dateSelected + "&page=" + page, Method.GET, null, listener, errorListener);
        }
    }


    public static class RemoveReceipt extends ApiRequest {
        private Receipt receiptObject;

        public RemoveReceipt(Map<String, String> fields, Receipt receipt, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Only the key travels in the URL; everything else the server needs must be in fields.
            // The receipt is kept on the request object and is not sent.
            super("/receipt/remove?key=" + Constants.API_KEY, Method.POST, fields, listener, errorListener);
            this.receiptObject = receipt;
        }
    }


    public static class Add extends ApiRequest {

        public Add(Map<String, String> fields, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Posts the caller's fields unchanged to the add path, with the caller's listeners.
            super("/receipt/add?key=" + Constants.API_KEY, Method.POST, fields, listener, errorListener);
        }

    }

    public static class EditReceipt extends ApiRequest {

        public EditReceipt(Map<String, String> fields, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/receipt/edit?key=" + Constants.API_KEY, Method.POST, fields, listener, errorListener);
        }
    }
}
