/*
 * Shared stateless listener that only logs a debug message when the submit request succeeds.
 */
package com.renronix.screens.shopdetails

import com.android.volley.Response
import org.json.JSONObject
import timber.log.Timber

internal object UxcamSubmitSuccessListener : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        Timber.d("Success Submit UXCAM Params")
    }
}
