/*
 * Shows a shop's halal story as a full-width card: its description text, an optional CDN photo,
 * and three tap targets that all open the story screen for the same shop.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.Shop
import com.renronix.screens.shopdetails.HalalStoryActivity
import com.renronix.utils.ImageUtils

class HalalStoryViewModel(private val mActivity: Activity, private val mShop: Shop) : EpoxyModelWithHolder<HalalStoryViewModel.HalalStoryViewHolder>() {

    override fun bind(_holder: HalalStoryViewHolder) {

        // Assumes the shop has a halal story; only its photo is checked for null.
        _holder.summaryTextView.text = mShop.halalStory.description

        if (mShop.halalStory.photo != null) {
            // The image is built from the photo's prefix and suffix; with no photo nothing is
            // loaded on this bind.
            ImageUtils.setCdnImage(_holder.mainImageView, mShop.halalStory.photo.prefix, mShop.halalStory.photo.suffix)
        }

        // The card, the image and the button each get the same handler, so a tap on any of them
        // opens HalalStoryActivity with this activity and shop.
        _holder.mainCardView.setOnClickListener {
            HalalStoryActivity.open(mActivity, mShop)
        }

        _holder.mainImageView.setOnClickListener {
            HalalStoryActivity.open(mActivity, mShop)
        }

        _holder.buttonView.setOnClickListener {
            HalalStoryActivity.open(mActivity, mShop)
        }
    }

    override fun createNewHolder(): HalalStoryViewHolder {
        return HalalStoryViewHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_halal_story
    }

    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    enum class Size {
        SMALL, DEFAULT, MEDIUM
    }

    class HalalStoryViewHolder : NewBaseEpoxyHolder() {

        val mainImageView: SimpleDraweeView by bind(R.id.main_image)

        val mainCardView: CardView by bind(R.id.main_card)

        val summaryTextView: TextView by bind(R.id.text_summary)

        val buttonView: Button by bind(R.id.button_view)
    }
}
