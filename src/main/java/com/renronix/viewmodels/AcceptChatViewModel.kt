/*
 * Shows a single full-width title row for an Epoxy list, where bind writes the title and then
 * shows the text view only when StringUtils.isValid accepts it. Calling hideText changes what
 * later binds display, so it has an effect only if the model is bound again.
 */
package com.renronix.viewmodels

import android.view.View
import android.widget.TextView

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.utils.StringUtils

class AcceptChatViewModel(
        private var title: String
) : EpoxyModelWithHolder<AcceptChatViewModel.ViewHolder>() {

    // Clears the title so the text view is hidden on the next bind.
    fun hideText() {
        title = ""
    }

    override fun bind(holder: ViewHolder) {
        holder.title.text = title
        // The text is assigned before this check, so a rejected title is still written but the
        // view is collapsed with GONE.
        if (StringUtils.isValid(title)) {
            holder.title.visibility = View.VISIBLE
        } else {
            holder.title.visibility = View.GONE
        }
    }

    override fun createNewHolder(): ViewHolder {
        return ViewHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_accept_chat
    }

    /**
     * Returning the full span count makes the row fill a grid line.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    class ViewHolder : NewBaseEpoxyHolder() {
        val title: TextView by bind(R.id.accepted_text)
    }
}
