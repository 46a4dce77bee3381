/*
 * Full-width row that shows one message in the empty-receipt layout. The message is kept in a
 * mutable field and written to the text_empty view on each bind.
 */
package com.renronix.viewmodels

import android.widget.TextView

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R

class EmptyReceiptViewModel(private var mTitle: String) : EpoxyModelWithHolder<EmptyReceiptViewModel.EmptyReceiptViewHolder>() {

    override fun bind(unwrappedHolder: EmptyReceiptViewHolder) {
        unwrappedHolder.titleTextView.text = mTitle
    }

    /**
     * Changing the title after binding has no visible effect until the model is bound again.
     */
    fun updateTitleText(title: String) {
        mTitle = title
    }

    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int) = totalSpanCount

    override fun getDefaultLayout() = R.layout.viewmodel_empty_receipt

    override fun createNewHolder() = EmptyReceiptViewHolder()

    class EmptyReceiptViewHolder : NewBaseEpoxyHolder() {
        val titleTextView: TextView by bind(R.id.text_empty)
    }

}
