package com.renronix.screens.search

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * A failed default request skips the new shops, and the chain goes on to the regular shop fetch.
 */
class NewShopDefaultErrorListener(private val outer: NewShopRequestListener) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        outer.fetchShops()
    }

}
