/*
 * Takes a Volley JSON response, possibly null, and ignores it entirely.
 */
package com.renronix.screens.me

import com.android.volley.Response
import org.json.JSONObject

object ReportResponseListener : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {
        //Do nothing
    }
}
