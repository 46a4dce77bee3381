/*
 * Full-width row that shows a single message. The message is kept in a mutable field and written
 * to the view each time bind runs.
 */
package com.renronix.viewmodels

import android.widget.TextView

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R

class EmptyCommentViewModel(private var mTitle: String) : EpoxyModelWithHolder<EmptyCommentViewModel.EmptyCommentViewHolder>() {

    override fun bind(unwrappedHolder: EmptyCommentViewHolder) {
        unwrappedHolder.titleTextView.text = mTitle
    }

    /**
     * Only the stored title changes here, so a view that is already bound keeps its old text until
     * bind runs again.
     */
    fun updateTitleText(title: String) {
        mTitle = title
    }

    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int) = totalSpanCount

    override fun getDefaultLayout() = R.layout.viewmodel_empty_text

    override fun createNewHolder() = EmptyCommentViewHolder()

    class EmptyCommentViewHolder : NewBaseEpoxyHolder() {
        val titleTextView: TextView by bind(R.id.text_empty)
    }

}
