/*
 * Shared stateless listener that only logs a debug message when the submit request fails.
 */
package com.renronix.screens.shopdetails

import com.android.volley.Response
import com.android.volley.VolleyError
import timber.log.Timber

internal object UxcamSubmitErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Timber.d("Failed Submit UXCAM Params")
    }
}
