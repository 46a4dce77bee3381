package com.renronix.screens.search

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * A failed default request stops the chain, so the regular shop fetch never starts.
 */
object NewShopDefaultErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
    }

}
