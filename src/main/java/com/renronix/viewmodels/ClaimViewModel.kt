/*
 * Renders a claim button for one shop. Tapping it opens the shop's claim page in an external
 * viewer when the shop's public id passes StringUtils.isValid, and otherwise shows an "Invalid id"
 * toast.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.models.Shop
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.Utils

class ClaimViewModel(
    private val activity: Activity,
    private val mShop: Shop
) : EpoxyModelWithHolder<ClaimViewModel.ViewHolder>() {

    override fun bind(unwrappedHolder: ViewHolder) {
        unwrappedHolder.claimButton.setOnClickListener {
            // The id is appended without encoding, so publicId "abc" yields the query id=abc. The
            // tap is logged only on this branch, after startActivity returns, so an invalid id is
            // never logged.
            if (StringUtils.isValid(mShop.publicId)) {
                val url = "http://business.shopguide.example/claim/?id=" + mShop.publicId
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity.startActivity(intent)
                AnalyticsUtils.logShopClaimButtonTapped(mShop)
            } else {
                Utils.showToastWithStatus(activity, "Invalid id")
            }
        }
    }

    override fun getDefaultLayout() = R.layout.viewmodel_claim

    override fun createNewHolder() = ViewHolder()

    class ViewHolder : NewBaseEpoxyHolder() {
        val claimButton: Button by bind(R.id.button_claim)
    }
}
