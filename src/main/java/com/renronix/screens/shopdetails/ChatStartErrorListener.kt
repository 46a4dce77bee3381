package com.renronix.screens.shopdetails

import com.android.volley.Response
import com.android.volley.VolleyError
import com.renronix.utils.Utils

/**
 * Stateless singleton shared by every request; a failure is told in a toast.
 */
internal object ChatStartErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Utils.showLongToastWithStatus("Could not start chat. Please try again.")
    }
}
