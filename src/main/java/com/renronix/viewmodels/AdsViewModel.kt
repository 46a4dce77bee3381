/*
 * Renders one advert row whose image comes from Fresco and whose tap opens the advert's redirect
 * URL in a custom tab. bind first asks UserSettings and AdsUtils whether ads may show for this
 * advert's prefix. If not, it collapses the row to zero height. Otherwise it resets the row's
 * layout, reloads the image, sizes the card by the Size value and toggles the top and bottom
 * separators. Because holders are reused, each branch rewrites the layout params it relies on.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.cardview.widget.CardView

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.Ads
import com.renronix.utils.AdsUtils
import com.renronix.utils.DisplayUtils
import com.renronix.utils.UserSettings
import com.renronix.widgets.customtabs.CustomTabActivityHelper

class AdsViewModel(
    private val mActivity: Activity,
    private val mAds: Ads,
    private val size: Size,
    private val topSpace: Boolean,
    private val btmSpace: Boolean
) : EpoxyModelWithHolder<AdsViewModel.AdsViewHolder>() {

    /**
     * DEFAULT has no branch in bind, so it keeps whatever card size the holder already has.
     */
    enum class Size {
        SMALL,
        DEFAULT,
        MEDIUM
    }

    override fun bind(_holder: AdsViewHolder) {
        if (!UserSettings.hideAllAds() && AdsUtils.isActive(mAds.prefix)) {
            // A fresh MATCH_PARENT by WRAP_CONTENT layout replaces any zero height set by the
            // hidden branch on an earlier bind of the same holder.
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            _holder.backgroundView.layoutParams = params
            val imagePipeline = Fresco.getImagePipeline()
            val uri = Uri.parse(mAds.photoUrl)
            // The URI is evicted and all Fresco caches are cleared before loading, so the image is
            // fetched again rather than served from memory or disk.
            imagePipeline.evictFromCache(uri)
            imagePipeline.clearCaches()
            _holder.adsImageView.setImageURI(uri)
            // The click clears the finish state in UserSettings before the redirect URL opens in a
            // custom tab.
            _holder.backgroundView.setOnClickListener {
                UserSettings.setFinishState(false)
                CustomTabActivityHelper.openCustomTab(mActivity, mAds.redirectUrl)
            }

            when (size) {
                // SMALL and MEDIUM set the card to full width and to the pixel value DisplayUtils
                // returns for 100 or 200 dp.
                Size.SMALL ->{
                    val layoutParams = _holder.cardImageView.layoutParams
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams.height = DisplayUtils.dpToPx(mActivity,100)
                    _holder.cardImageView.layoutParams = layoutParams
                }

                Size.MEDIUM ->{
                    val layoutParams = _holder.cardImageView.layoutParams
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams.height = DisplayUtils.dpToPx(mActivity,200)
                    _holder.cardImageView.layoutParams = layoutParams
                }

            }

            // Separator visibility is set in both directions on every shown bind, so a reused
            // holder never keeps an earlier model's spacing.
            if(topSpace){
                _holder.topSeparator.visibility = View.VISIBLE
            }else{
                _holder.topSeparator.visibility = View.GONE
            }

            if(btmSpace){
                _holder.btmSeparator.visibility = View.VISIBLE
            }else{
                _holder.btmSeparator.visibility = View.GONE
            }
        } else {

            // Hidden ads keep their layout entry but get zero height, and the separators are left
            // as they were.
            val layoutParams = _holder.backgroundView.layoutParams
            layoutParams.height = DisplayUtils.dpToPx(mActivity, 0)
            _holder.backgroundView.layoutParams = layoutParams
        }
    }

    override fun createNewHolder(): AdsViewHolder {
        return AdsViewHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_ads
    }

    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    class AdsViewHolder : NewBaseEpoxyHolder() {
        val adsImageView: SimpleDraweeView by bind(R.id.image_ads)

        val cardImageView: CardView by bind(R.id.image_card)

        val backgroundView: LinearLayout by bind(R.id.background_layout)

        val topSeparator: View by bind(R.id.top_separator)

        val btmSeparator: View by bind(R.id.btm_separator)
    }


}
