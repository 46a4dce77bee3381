/*
 * Shows a load-more button row; tapping it calls didPushLoadMore on the listener given to the
 * constructor, and bind sets that click handler after running the base class's own bind.
 */
package com.renronix.viewmodels

import android.view.View
import android.widget.LinearLayout
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.listeners.LoadMoreListener

/**
 * Unlike the other rows here, it does not override getSpanSize, so it keeps the base model's span.
 */
class LoadMoreViewModel(private val mListener: LoadMoreListener) : EpoxyModelWithHolder<LoadMoreViewModel.ViewHolder>() {

    override fun createNewHolder(): ViewHolder {
        return ViewHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_load_more
    }

    override fun bind(holder: ViewHolder) {
        super.bind(holder)
        holder.loadMoreButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mListener.didPushLoadMore()
            }
        })
    }

    class ViewHolder : NewBaseEpoxyHolder(){
        val loadMoreButton: LinearLayout by bind(R.id.button_load_more)
    }
}
