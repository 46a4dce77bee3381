/*
 * Renders a full-width cell with an icon and a title; tapping it opens a fixed URL through an
 * ACTION_VIEW intent and logs the tap. All four values come from the constructor, so every bind
 * reapplies the same icon, title and link.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.utils.AnalyticsUtils

class ClickableViewModel(
    private val mActivity: Activity,
    private val mTitle: String,
    private val drawableResource: Int,
    private val mUrl: String
) : EpoxyModelWithHolder<ClickableViewModel.ClickableViewHolder>() {

    override fun bind(unwrappedHolder: ClickableViewHolder) {
        unwrappedHolder.imageIcon.setImageResource(drawableResource)
        unwrappedHolder.titleTextView.text = mTitle
        unwrappedHolder.backgroundLayout.setOnClickListener {
            // mUrl is parsed exactly as passed in, with no check, and the analytics call runs only
            // after startActivity returns.
            mActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)))
            AnalyticsUtils.logViewInAgodaTapped()
        }
    }

    /**
     * Returning the total span count makes this cell fill a whole row in a grid layout.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int) = totalSpanCount

    override fun getDefaultLayout() = R.layout.viewmodel_clickable_cell

    override fun createNewHolder() = ClickableViewHolder()

    class ClickableViewHolder : NewBaseEpoxyHolder() {
        val imageIcon: ImageView by bind(R.id.image)
        val titleTextView: TextView by bind(R.id.text_title)
        val backgroundLayout: LinearLayout by bind(R.id.background_layout)
    }

}
