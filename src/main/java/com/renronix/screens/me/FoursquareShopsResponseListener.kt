/*
 * Turns the venue-search JSON reply into FsVenue objects, adds them to the fragment's venue list,
 * starts a photo request for each and refreshes the view once at the end. A missing response
 * object or venues array shows a no-results toast instead.
 */
package com.renronix.screens.me

import com.android.volley.Response
import com.renronix.models.FsVenue
import org.json.JSONObject

class FoursquareShopsResponseListener<T>(val fragment: FoursquareSubmissionFragment) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {

        val responseObj = response.optJSONObject("response")
        if (responseObj == null) {
            fragment.showNoResultsToast()
            return
        }

        val data = responseObj.optJSONArray("venues")
        if (data == null) {
            fragment.showNoResultsToast()
            return
        }

        // An empty array refreshes the view before the toast, while a missing object or array only
        // shows the toast.
        if (data.length() == 0) {
            fragment.updateDataView()
            fragment.showNoResultsToast()
            return
        }

        val dataLength = data.length()

        for (i in 0 until dataLength) {
            // Entries that are not JSON objects are skipped.
            val venueData = data.optJSONObject(i) ?: continue
            val fsVenue = FsVenue(venueData)
            // Each venue's photo request gets its own callback, which later sets that venue's
            // image URL and notifies the adapter.
            fragment.fetchFoursquareImage(fsVenue, ShopImageCallback(this, fsVenue))
            fragment.mFsVenues.add(fsVenue)
        }

        fragment.updateDataView()

    }
}
