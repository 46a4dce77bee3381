/*
 * Logs the message of each Volley request error at debug level through Timber, nothing else.
 */
package com.renronix.screens.search

import com.android.volley.Response
import com.android.volley.VolleyError

import timber.log.Timber

object FetchShopErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        Timber.d("Error %s", error.message)
    }

}
