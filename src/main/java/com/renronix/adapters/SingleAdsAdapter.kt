/*
 * Epoxy adapter for ad banners, where addAds wraps an Ads in an AdsViewModel with the given size
 * and top and bottom spacing flags, then appends it.
 */
package com.renronix.adapters

import android.app.Activity
import com.airbnb.epoxy.EpoxyAdapter
import com.renronix.models.Ads
import com.renronix.viewmodels.AdsViewModel

class SingleAdsAdapter(var activity : Activity) : EpoxyAdapter() {

    fun addAds(ads: Ads, size: AdsViewModel.Size, topSpace: Boolean, bottomSpace: Boolean) {
        addModel(AdsViewModel(activity, ads, size, topSpace, bottomSpace))
    }
}
