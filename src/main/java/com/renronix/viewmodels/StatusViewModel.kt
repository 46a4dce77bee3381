/*
 * List item that shows an optional status title above three text actions, each of which opens
 * another screen using the context passed in. Review and photo both open SelectShopActivity, each
 * with its own mode value. Check-in opens the media selector.
 */
package com.renronix.viewmodels

import android.content.Context
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.screens.post.SelectShopActivity
import com.renronix.widgets.mediaselector.MediaSelectorActivity

class StatusViewModel(val context: Context, var title: String?) : EpoxyModelWithHolder<StatusViewModel.ViewHolder>() {

    override fun createNewHolder(): ViewHolder {
        return ViewHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_status
    }

    override fun bind(holder: ViewHolder) {
        // A null title leaves the view's current text, whether from the layout or an earlier bind,
        // untouched.
        title?.let { holder.statusTextView.setText(it) }

        // Every bind sets all three click listeners, replacing any earlier ones, so a reused
        // holder always acts through this model's context.
        holder.reviewTextView.setOnClickListener {
            SelectShopActivity.openActivity(context, SelectShopActivity.REVIEW)
        }

        holder.photoTextView.setOnClickListener {
            SelectShopActivity.openActivity(context, 2)
        }

        holder.checkInTextView.setOnClickListener {
            MediaSelectorActivity.openActivity(context)
        }
    }

    /**
     * Declared inner, so each holder keeps a reference to the model that created it; all it does
     * is look up the four text views.
     */
    inner class ViewHolder : NewBaseEpoxyHolder() {
        val statusTextView by bind<TextView>(R.id.text_status)
        val reviewTextView by bind<TextView>(R.id.text_review)
        val photoTextView by bind<TextView>(R.id.text_photo)
        val checkInTextView by bind<TextView>(R.id.text_checkin)
    }
}
