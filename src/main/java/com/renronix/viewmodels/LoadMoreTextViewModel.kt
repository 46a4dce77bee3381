/*
 * Shows a full-width text row that asks the listener passed to the constructor to load more items
 * when tapped; the click handler is set again on each bind.
 */
package com.renronix.viewmodels

import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.listeners.LoadMoreTextViewListener

class LoadMoreTextViewModel(private val mListener: LoadMoreTextViewListener) : EpoxyModelWithHolder<LoadMoreTextViewModel.LoadMoreTextViewHolder>() {

    /**
     * Returning totalSpanCount makes the row take a whole line in a grid.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    override fun createNewHolder(): LoadMoreTextViewHolder {
        return LoadMoreTextViewHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_loadmore_text
    }

    override fun bind(holder: LoadMoreTextViewHolder) {
        holder.titleTextView!!.setOnClickListener { mListener.clickedLoadMore() }
    }

    inner class LoadMoreTextViewHolder : NewBaseEpoxyHolder() {
        val titleTextView: TextView by bind(R.id.text_review_load_more)
    }
}
