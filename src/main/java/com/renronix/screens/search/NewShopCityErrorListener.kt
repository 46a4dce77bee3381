package com.renronix.screens.search

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * A failed city-level request skips the new shops, and the chain goes on to the regular shop fetch.
 */
class NewShopCityErrorListener(private val outer: NewShopRequestListener) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        outer.fetchShops()
    }

}
