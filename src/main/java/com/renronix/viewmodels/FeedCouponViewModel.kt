/*
 * Shows one coupon as a full-width feed card: bind sets the card's bottom margin from the feed
 * size, loads a picture and wires a click that opens the coupon's details and logs the read. The
 * views come from the holder's bind delegates.
 */
package com.renronix.viewmodels

import android.content.Context
import android.view.ViewGroup
import android.view.View
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.Coupon
import com.renronix.screens.CouponDetailsActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.DisplayUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.UserSettings

class FeedCouponViewModel(private val mContext: Context, private val mCoupon: Coupon, private val type: CardType, private val source: String, private val total: Int) : EpoxyModelWithHolder<FeedCouponViewModel.CouponsViewHolder>() {

    override fun bind(_holder: CouponsViewHolder) {

        val marginLayoutParams = _holder.backgroundView.layoutParams as ViewGroup.MarginLayoutParams

        // Smaller bottom margin when the feed holds more than five coupons
        if (total > 5) {
            // Example: total 6 gives a 16dp bottom margin and total 5 gives 25dp; the 12 side
            // margins are raw pixels, not converted from dp.
            marginLayoutParams.setMargins(12, 0, 12, DisplayUtils.dpToPx(mContext, 16))
        } else {
            marginLayoutParams.setMargins(12, 0, 12, DisplayUtils.dpToPx(mContext, 25))
        }

        // Changing the params object alone does not trigger a new layout pass, so the new margins
        // need this call to show.
        _holder.backgroundView.requestLayout()

        // The coupon's own photo wins over the shop cover; with neither, no image call is made on
        // this bind.
        if (mCoupon.defaultPhoto != null) {
            ImageUtils.setDraweeImage(_holder.couponImageView, mCoupon.defaultPhoto.url, 240)
        } else if (mCoupon.shop != null) {
            ImageUtils.setDraweeImage(_holder.couponImageView, mCoupon.shop.coverPhotoUrl, 240)
        }

        // The finish state is cleared before the details screen opens, and the read is logged with
        // the source passed to the constructor.
        _holder.backgroundView.setOnClickListener {
            UserSettings.setFinishState(false)
            CouponDetailsActivity.openActivity(mContext, mCoupon, true)
            AnalyticsUtils.logCouponRead(mCoupon, source)
        }
    }

    override fun createNewHolder(): CouponsViewHolder {
        return CouponsViewHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_feed_coupon
    }

    /**
     * Returning the full span count makes the card fill the whole grid row.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    enum class CardType {
        NORMAL, FULLSCREEN
    }

    class CouponsViewHolder : NewBaseEpoxyHolder() {

        val couponImageView: SimpleDraweeView by bind(R.id.image_coupon)

        val backgroundView: View by bind(R.id.layout_background)
    }
}
