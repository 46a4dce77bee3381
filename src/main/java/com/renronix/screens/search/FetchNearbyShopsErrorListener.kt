/*
 * Takes Volley request errors and drops them, leaving the screen and logs unchanged.
 */
package com.renronix.screens.search

import com.android.volley.Response
import com.android.volley.VolleyError

object FetchNearbyShopsErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
    }

}
