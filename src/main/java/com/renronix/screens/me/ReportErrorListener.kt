/*
 * Takes a Volley request error and ignores it, doing nothing.
 */
package com.renronix.screens.me

import com.android.volley.Response
import com.android.volley.VolleyError

object ReportErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        //Do nothing
    }
}
