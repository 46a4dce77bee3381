/*
 * Epoxy model for a single reserve button that opens the reservation screen for the shop given to
 * the constructor.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.widget.Button
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.models.Shop
import com.renronix.screens.shopdetails.ReservationActivity

class ReserveButtonViewModel(private val activity: Activity, private val mShop: Shop) : EpoxyModelWithHolder<ReserveButtonViewModel.ViewHolder>() {

    override fun bind(holder: ViewHolder) {
        // The listener is set again on every bind, so a recycled holder always opens the shop of
        // the model bound to it now.
        holder.reserveButton.setOnClickListener {
            ReservationActivity.openActivity(activity, mShop)
        }
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_reserve_button
    }

    override fun createNewHolder(): ViewHolder {
        return ViewHolder()
    }

    class ViewHolder : NewBaseEpoxyHolder() {
        val reserveButton: Button by bind(R.id.button_reserve)
    }
}
