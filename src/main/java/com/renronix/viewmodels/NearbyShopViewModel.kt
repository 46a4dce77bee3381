/*
 * Shows one nearby shop as a full-width Epoxy row. The init block turns the constructor's third
 * argument into a Place used for analytics. bind fills the photo, name and distance line, and a
 * tap resets the finish state, logs the view and opens ShopDetailsActivity.
 */
package com.renronix.viewmodels

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.Hotel
import com.renronix.models.Market
import com.renronix.models.Mosque
import com.renronix.models.Place
import com.renronix.models.Shop
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.UserSettings

/**
 * <ViewModule> Nearby shops ViewModel.
 */
class NearbyShopViewModel(
  private val mContext: Context,
  private val mShop: Shop,
  mObject: Any
) :
  EpoxyModelWithHolder<NearbyShopViewModel.NearbyShopViewHolder>() {

  // The place object from which this shop was discovered
  private var place: Place? = null

  override fun bind(holder: NearbyShopViewHolder) {
    holder.nameTextView.text = mShop.name

    val coverPhotoUrl = mShop.coverPhotoUrl

    // With no cover URL, the image is cleared.
    if (coverPhotoUrl != null) {
      ImageUtils.setDraweeImage(holder.shopImageView, coverPhotoUrl, 80)
    } else {
      // This ensures a recycled holder does not keep the previous shop's photo.
      holder.shopImageView.controller = null
    }

    // If formattedDistance is "1.2 km" and genres is "Thai", this shows "1.2 km, Thai Restaurant".
    holder.addressTextView.text = mShop.formattedDistance + ", " + mShop.genres + " Restaurant"

    holder.backgroundView.setOnClickListener {
      UserSettings.setFinishState(false)
      // This needs place to be set, which happens only when the third constructor argument was a
      // Mosque, Hotel or Market.
      AnalyticsUtils.logPlaceNearbyShopViewed(place!!)
      ShopDetailsActivity.open(mContext, mShop)
    }
  }


  override fun createNewHolder(): NearbyShopViewHolder {
    return NearbyShopViewHolder()
  }

  override fun getDefaultLayout(): Int {
    return R.layout.viewmodel_nearby_shop
  }

  override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
    return totalSpanCount
  }

  /**
   *  ViewHolder for [NearbyShopViewModel].
   */
  class NearbyShopViewHolder : NewBaseEpoxyHolder() {
    val shopImageView: SimpleDraweeView by bind(R.id.image_shop)
    val nameTextView: TextView by bind(R.id.text_shop_name)
    val addressTextView: TextView by bind(R.id.text_shop_address)
    val backgroundView: LinearLayout by bind(R.id.background_layout)
  }

  /**
   * Kotlin runs initializers in declaration order. Because place is declared above this block, its
   * null default is assigned first and this block then overwrites it. Any other object type leaves
   * place null.
   */
  init {
    when (mObject) {
      is Mosque -> {
        place = Place(mObject, "")
      }
      is Hotel -> {
        place = Place(mObject, "")
      }
      is Market -> {
        place = Place(mObject, "")
      }
    }
  }
}
