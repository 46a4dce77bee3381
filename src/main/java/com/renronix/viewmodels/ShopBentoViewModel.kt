/*
 * Epoxy model for one bento card of a shop. bind fills in the name, image, yen price and
 * description from the Bento, and a tap anywhere on the card opens the bento's web page in an
 * external browser. The page URL is built from the shop's slug and public id, and the bento's
 * public id is appended as a "p" query parameter when StringUtils judges it valid.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.Constants
import com.renronix.R
import com.renronix.models.Bento
import com.renronix.models.Shop
import com.renronix.utils.ImageUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings

class ShopBentoViewModel(
        private val mActivity: Activity,
        private val mBento: Bento,
        private val mShop: Shop)
    : EpoxyModelWithHolder<ShopBentoViewModel.ShopBentoViewHolder>() {

    override fun bind(holder: ShopBentoViewHolder) {
        holder.nameTextView.text = mBento.getName()

        val image = mBento.getImageUrl()
        // With an empty URL no image load is started.
        if (image.isNotEmpty()) {
            ImageUtils.setDraweeImage(holder.bentoImageView, image, 80)
        }

        // toInt drops the fraction, so a price of 480.9 shows as "480円".
        holder.priceTextView.text = mBento.getPrice().toInt().toString() + "円"

        var description = mBento.getDescription()
        holder.descriptionTextView.text = description

        holder.backgroundView.setOnClickListener {
            UserSettings.setFinishState(false)
            // This gives BENTO_WEB_URL followed by "/restaurant/<slug>/<shopPublicId>", and the
            // query below extends it to "...?p=<bentoPublicId>".
            val mainPageURL = Constants.BENTO_WEB_URL +
                    "/restaurant/" + mShop.getSlug() + "/" + mShop.getPublicId()
            var bentoUrl = mainPageURL
            if (StringUtils.isValid(mBento.getPublicId())) {
                bentoUrl = mainPageURL + "?p=" + mBento.getPublicId()
            }

            // ブラウザー起動
            val webIntent= Intent(Intent.ACTION_VIEW, Uri.parse(bentoUrl))
            mActivity.startActivity(webIntent)
        }
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_shop_bento
    }

    override fun createNewHolder(): ShopBentoViewHolder {
        return ShopBentoViewHolder()
    }

    /**
     * Each bento card takes a full grid row.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    class ShopBentoViewHolder : NewBaseEpoxyHolder() {
        val bentoImageView: SimpleDraweeView by bind(R.id.image_bento)
        val nameTextView: TextView by bind(R.id.text_bento_name)
        val priceTextView: TextView by bind(R.id.text_bento_price)
        val descriptionTextView: TextView by bind(R.id.text_bento_description)
        val backgroundView: LinearLayout by bind(R.id.background_layout)
    }
}
