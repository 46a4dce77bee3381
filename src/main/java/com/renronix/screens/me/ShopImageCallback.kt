/*
 * Stores a fetched photo URL on its venue, then tells the fragment's adapter, if one exists, to
 * redraw its list.
 */
package com.renronix.screens.me

import com.renronix.models.FsVenue

class ShopImageCallback(private val listener: FoursquareShopsResponseListener<*>,
                        private val fsVenue: FsVenue) : FoursquareSubmissionFragment.FsImageCallback {

    override fun getFsImageURL(url: String) {
        fsVenue.setImageUrl(url)
        listener.fragment.mAdapter?.notifyDataSetChanged()
    }

}
