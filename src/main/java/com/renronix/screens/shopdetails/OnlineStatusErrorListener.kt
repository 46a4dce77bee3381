/*
 * Shared stateless Volley error listener whose handler takes no action on failure.
 */
package com.renronix.screens.shopdetails

import com.android.volley.Response
import com.android.volley.VolleyError

internal object OnlineStatusErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {

    }
}
