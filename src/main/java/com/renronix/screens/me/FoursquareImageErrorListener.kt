/*
 * Logs a debug message through Timber when a Volley request fails, and otherwise drops the error.
 */
package com.renronix.screens.me

import com.android.volley.Response
import com.android.volley.VolleyError
import timber.log.Timber

object FoursquareImageErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        Timber.d("Error fetching Foursquare photo")
    }

}
