/*
 * Epoxy adapter for a shop's halal story, where each addContent call appends one more story model
 * built from the given shop.
 */
package com.renronix.adapters

import android.app.Activity
import com.airbnb.epoxy.EpoxyAdapter
import com.renronix.models.Shop
import com.renronix.viewmodels.ShopHalalStoryViewModel

class ShopHalalStoryAdapter(var activity : Activity) : EpoxyAdapter() {

    fun addContent(shop : Shop)
    {
        addModel(ShopHalalStoryViewModel(activity, shop))
    }

}
