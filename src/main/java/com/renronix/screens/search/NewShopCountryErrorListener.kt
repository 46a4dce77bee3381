package com.renronix.screens.search

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * A failed country-level request stops the chain, so the regular shop fetch never starts.
 */
object NewShopCountryErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
    }

}
