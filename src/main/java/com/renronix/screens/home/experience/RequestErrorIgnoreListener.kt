/*
 * Volley error listener singleton whose callback drops each error without logging, retrying or
 * notifying.
 */
package com.renronix.screens.home.experience

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * Ignores request errors.
 */
object RequestErrorIgnoreListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
    }
}
