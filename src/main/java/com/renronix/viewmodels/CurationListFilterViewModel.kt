/*
 * Full-width filter row whose bind sets nothing, so its title and details views show whatever the
 * layout itself defines.
 */
package com.renronix.viewmodels

import android.widget.TextView

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R

class CurationListFilterViewModel : EpoxyModelWithHolder<CurationListFilterViewModel.CurationListFilterViewHolder>() {

    override fun createNewHolder() = CurationListFilterViewHolder()

    /**
     * Returning Unit leaves the holder's views as they were inflated, or as they were last set by
     * other code.
     */
    override fun bind(holder: CurationListFilterViewHolder) = Unit

    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int) = totalSpanCount

    override fun getDefaultLayout() = R.layout.viewmodel_curation_list_filter

    class CurationListFilterViewHolder : NewBaseEpoxyHolder() {
        val titleTextView: TextView by bind(R.id.text_title)
        val detailsTextView: TextView by bind(R.id.text_filter_details)
    }
}
