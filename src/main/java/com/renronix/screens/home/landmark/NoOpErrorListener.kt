package com.renronix.screens.home.landmark

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * Volley errors are dropped without logging or any user feedback.
 */
internal object NoOpErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {}
}
