/*
 * Renders one coupon row with its title, its expiry text and, when the coupon has a shop, that
 * shop's name, address and cover photo. Tapping the row resets a stored finish state, opens the
 * coupon details screen and logs the read with "coupon_list" as its source.
 */
package com.renronix.viewmodels

import android.content.Context
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.Coupon
import com.renronix.screens.CouponDetailsActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.UserSettings

class CouponViewModel(
    private val mContext: Context,
    private val mCoupon: Coupon
) : EpoxyModelWithHolder<CouponViewModel.ViewHolder>() {

    override fun bind(unwrappedHolder: ViewHolder) {
        // Title and validUntil are shown exactly as stored on the coupon, with no formatting
        // applied here.
        unwrappedHolder.titleTextView.text = mCoupon.title
        unwrappedHolder.validUntilTextView.text = mCoupon.validUntil

        // With no shop, the name, address and image are cleared so they do not keep whatever this
        // holder last displayed.
        val shop = mCoupon.shop
        unwrappedHolder.shopNameTextView.text = shop?.name
        unwrappedHolder.shopAddressTextView.text = shop?.formattedAddress
        // SimpleDraweeView loads the cover photo from this URL string, so the image can appear
        // after bind has already returned.
        unwrappedHolder.shopImageView.setImageURI(shop?.coverPhotoUrl)

        unwrappedHolder.backgroundLayout.setOnClickListener {
            // The finish state is set to false before openActivity runs, so anything that reads it
            // while the details screen starts sees false.
            UserSettings.setFinishState(false)
            CouponDetailsActivity.openActivity(mContext, mCoupon, false)
            // Logging comes after the launch, and the "coupon_list" tag separates reads from this
            // list from reads opened elsewhere.
            AnalyticsUtils.logCouponRead(mCoupon, "coupon_list")
        }
    }

    override fun getDefaultLayout() = R.layout.item_coupon

    override fun createNewHolder() = ViewHolder()

    inner class ViewHolder : NewBaseEpoxyHolder() {
        val titleTextView: TextView by bind(R.id.text_title)
        val validUntilTextView: TextView by bind(R.id.text_valid_until)
        val shopImageView: SimpleDraweeView by bind(R.id.image_shop)
        val shopNameTextView: TextView by bind(R.id.text_shop_name)
        val shopAddressTextView: TextView by bind(R.id.text_shop_address)
        val backgroundLayout: RelativeLayout by bind(R.id.layout_coupon)
    }
}
