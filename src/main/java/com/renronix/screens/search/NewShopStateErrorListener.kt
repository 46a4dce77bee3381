package com.renronix.screens.search

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * A failed state-level request stops the chain, so the regular shop fetch never starts.
 */
object NewShopStateErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
    }

}
