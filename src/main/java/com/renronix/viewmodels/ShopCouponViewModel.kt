/*
 * Shows one coupon as an Epoxy list row. bind copies the coupon's title and validity text into the
 * holder's views and makes the whole row open the coupon details screen when tapped.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.models.Coupon
import com.renronix.screens.CouponDetailsActivity
import com.renronix.utils.AnalyticsUtils

class ShopCouponViewModel(private val mActivity: Activity, private val mCoupon : Coupon) : EpoxyModelWithHolder<ShopCouponViewModel.ShopViewHolder>() {

    override fun bind(holder: ShopViewHolder) {
        holder.titleTextView.text =mCoupon.title
        holder.validUntilTextView.text =mCoupon.validUntil

        // Each tap first opens the details screen for this coupon, passing true, and then logs the
        // read under the fixed "restaurant_details" label, so navigation and logging always happen
        // together.
        holder.couponLayout.setOnClickListener { CouponDetailsActivity.openActivity(mActivity, mCoupon, true)
            AnalyticsUtils.logCouponRead(mCoupon, "restaurant_details")
        }
    }

    override fun createNewHolder(): ShopViewHolder = ShopViewHolder()

    override fun getDefaultLayout(): Int = R.layout.item_shop_section_coupons

    /**
     * Resolves the two text views and the clickable row layout by id from the item layout returned
     * by getDefaultLayout.
     */
    inner class ShopViewHolder() : NewBaseEpoxyHolder() {
        val titleTextView by bind<TextView>(R.id.text_title)
        val validUntilTextView by bind<TextView>(R.id.text_valid_until)
        val couponLayout by bind<RelativeLayout>(R.id.coupon_layout)
    }
}
