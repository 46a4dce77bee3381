/*
 * Epoxy model that shows a single date string as a full-width title row in a chat list. The holder
 * binds the title TextView, and bind writes the date passed to the constructor into it.
 */
package com.renronix.viewmodels

import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R

/**
 * EpoxyModel for handling data binding of Chat Date Title
 */

class ChatDateViewModel(private val date: String) : EpoxyModelWithHolder<ChatDateViewModel.ChatDateViewHolder>() {

    /**
     * Always spans the full grid width so the date sits on its own row.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int = totalSpanCount

    override fun getDefaultLayout(): Int = R.layout.viewmodel_chate_date

    override fun createNewHolder(): ChatDateViewHolder = ChatDateViewHolder()

    override fun bind(holder: ChatDateViewHolder) {
        holder.titleTextView.text = date
    }

    class ChatDateViewHolder : NewBaseEpoxyHolder() {
        val titleTextView: TextView by bind(R.id.text_title)
    }
}
