/*
 * Shows a list of filter labels as a wrapping chip layout inside one full-width Epoxy row: bind
 * hands the label list to a CarouselAdapter and lays the items out with a ChipsLayoutManager built
 * on the activity.
 */
package com.renronix.viewmodels

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.renronix.R
import com.renronix.adapters.CarouselAdapter

class FilterButtonsViewModel(private val mContext: Activity, private val buttons: ArrayList<String>) : EpoxyModelWithHolder<FilterButtonsViewModel.FilterButtonsViewHolder>() {

    var isLoading = false

    override fun bind(unwrappedHolder: FilterButtonsViewHolder) {

        // A new adapter and layout manager are created on every bind, replacing whatever a
        // recycled holder had.
        val adapter = CarouselAdapter(buttons)
        val layoutManager = ChipsLayoutManager.newBuilder(mContext).build()

        unwrappedHolder.recyclerView.layoutManager = layoutManager
        unwrappedHolder.recyclerView.adapter = adapter
    }

    override fun createNewHolder(): FilterButtonsViewHolder {
        return FilterButtonsViewHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_filter_carousel
    }

    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    class FilterButtonsViewHolder : NewBaseEpoxyHolder() {

        val recyclerView: RecyclerView by bind(R.id.recycler_view)
    }
}
