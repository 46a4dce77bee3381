/*
 * Shows nearby coupons as a single carousel; each addCoupons call replaces the previous carousel
 * rather than appending another.
 */
package com.renronix.adapters

import android.app.Activity
import com.airbnb.epoxy.EpoxyAdapter
import com.renronix.models.Coupon
import com.renronix.viewmodels.FeedCarouselViewModel
import java.util.ArrayList

class NearbyCouponsAdapter (var activity: Activity)  : EpoxyAdapter() {

    private var couponsCarouselViewModel: FeedCarouselViewModel? = null

    /**
     * The old carousel's item decoration is dropped before its model is removed, then a new
     * carousel is built from the given list under the "nearby" tag.
     */
    fun addCoupons(coupons: ArrayList<Coupon>) {
        if (couponsCarouselViewModel != null) {
            couponsCarouselViewModel!!.removeRecycleViewItemDecoration()
            removeModel(couponsCarouselViewModel)
        }

        couponsCarouselViewModel = FeedCarouselViewModel(activity, coupons, "nearby" )
        addModel(couponsCarouselViewModel)
    }

    fun clearModels() {
        removeAllModels()
    }
}
