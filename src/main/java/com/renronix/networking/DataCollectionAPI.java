/*
 * One GET that lists halal tips for a shop, with the user id and shop public id in the query
 * alongside the API key.
 */
package com.renronix.networking;

import com.android.volley.Request;
import com.android.volley.Response;
import com.renronix.Constants;

import org.json.JSONObject;

public class DataCollectionAPI {
    public static class HalalTips extends ApiRequest {
        public HalalTips(String shopPublicId, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super("/halaltip/list?key="+ Constants.API_KEY+"&user_id="+ userId+"&shop_id="+shopPublicId,Request.Method.GET,null, listener,
                    errorListener);
        }
    }
}
