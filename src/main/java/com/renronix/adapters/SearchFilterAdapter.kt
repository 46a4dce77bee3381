/*
 * Lays out a filter sheet as an Epoxy list. Construction always starts it with a "Sort by" header
 * and a sort button. Each addButtons call then appends a titled header followed by its row of
 * buttons, and addBottomSpace ends the list with an empty-title header.
 */
package com.renronix.adapters

import android.app.Activity
import com.airbnb.epoxy.EpoxyAdapter
import com.renronix.viewmodels.FilterButtonsViewModel
import com.renronix.viewmodels.HeaderTitleViewModel
import com.renronix.viewmodels.SortButtonViewModel
import java.util.ArrayList

class SearchFilterAdapter(var context : Activity, var type : String) : EpoxyAdapter() {

    init
    {
        addModel(HeaderTitleViewModel("Sort by: ", false, false))
        addModel(SortButtonViewModel(context, "Relevance \u25BC"))
    }

    fun addButtons(title : String, buttons : ArrayList<String>)
    {
        addModel(HeaderTitleViewModel(title, false, false))
        addModel(FilterButtonsViewModel(context, buttons))
    }

    fun addBottomSpace()
    {
        addModel(HeaderTitleViewModel("", false, false))
    }

}
