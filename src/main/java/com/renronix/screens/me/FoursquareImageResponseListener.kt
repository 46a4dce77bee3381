/*
 * Handles the JSON reply to a venue-detail request by copying the venue object into the given
 * FsVenue, then building a thumbnail URL from the venue's best photo and handing it to the
 * callback.
 */
package com.renronix.screens.me

import com.android.volley.Response
import com.renronix.models.FsVenue
import com.renronix.utils.StringUtils
import org.json.JSONObject

class FoursquareImageResponseListener<T>(private val fsVenue: FsVenue, private val callback: FoursquareSubmissionFragment.FsImageCallback) :
        Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        // Process the JSON
        val responseObj = response.optJSONObject("response") ?: return
        // A reply without a response or venue object is ignored, so neither the venue nor the
        // callback is touched.
        val data = responseObj.optJSONObject("venue") ?: return
        fsVenue.updateFsVenueData(data)

        val photoData = data.optJSONObject("bestPhoto")
        if (photoData != null) {
            val prefix = photoData.optString("prefix")
            val suffix = photoData.optString("suffix")
            val size = "72x72"
            // If either part fails StringUtils.isValid, no URL is built and the callback is not
            // called for this reply.
            if (StringUtils.isValid(prefix) && StringUtils.isValid(suffix)) {
                // Concat
                val stringBuilder = StringBuilder(prefix)
                // The URL is prefix, size and suffix joined with nothing between, e.g. prefix "a/"
                // and suffix "/b.jpg" give "a/72x72/b.jpg".
                stringBuilder.append(size)
                stringBuilder.append(suffix)
                callback.getFsImageURL(stringBuilder.toString())
            }
        }
    }
}
