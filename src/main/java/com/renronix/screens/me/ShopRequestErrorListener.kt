/*
 * Takes a failed Volley request's error and discards it without any action.
 */
package com.renronix.screens.me

import com.android.volley.Response
import com.android.volley.VolleyError

object ShopRequestErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        //Do nothing
    }

}
