/*
 * Renders the bottom block of a shop details list. The block has an optional button that opens the
 * shop's extra information and a report link that opens the report screen with the shop's
 * identifiers. The shop may be null at construction and can be supplied later through updateShop.
 * bind reads whichever shop is current when it runs, and the row always spans the full grid width.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.models.Shop
import com.renronix.screens.ReportActivity
import com.renronix.screens.shopdetails.ShopMoreInfoActivity

class ShopDetailsBottomViewModel(private val activity: Activity, private var shop: Shop?) : EpoxyModelWithHolder<ShopDetailsBottomViewModel.ShopDetailsBottomViewHolder>() {

    /**
     * This only replaces the stored shop. The views change only when Epoxy next calls bind, so a
     * rebind must follow for the new shop to appear.
     */
    fun updateShop(shop : Shop){
        this.shop = shop
    }

    override fun bind(holder: ShopDetailsBottomViewHolder) {
        // While the shop is null, no visibility, icon or listener is set, so the views keep the
        // layout defaults or whatever a previous bind left on them.
        shop?.let { shop ->
            holder.moreInformationButton.visibility = if(shop.hasMoreInfo()) View.VISIBLE else View.GONE
            holder.moreInformationButton.setOnClickListener { ShopMoreInfoActivity.openActivity(activity, shop) }
            holder.reportTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_highlights_alert, 0, 0, 0)
            holder.reportTextView.setOnClickListener {
                // Sends the shop's name, id, country and publicId so the report screen knows which
                // place is being reported.
                ReportActivity.openActivity(activity, shop.name, shop.id, shop.country, shop.publicId)
            }
        }
    }

    override fun createNewHolder(): ShopDetailsBottomViewHolder = ShopDetailsBottomViewHolder()

    override fun getDefaultLayout(): Int = R.layout.viewmodel_shop_details_bottom

    class ShopDetailsBottomViewHolder() : NewBaseEpoxyHolder() {
        val moreInformationButton by bind<Button>(R.id.button_more_information)
        val reportTextView by bind<TextView>(R.id.text_report)
    }

    /**
     * Returning the whole span count makes this block fill an entire row of the grid.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }
}
