package com.renronix.adapters

import android.app.Activity
import com.airbnb.epoxy.EpoxyAdapter
import com.renronix.models.User
import com.renronix.viewmodels.SpinnerViewModel
import com.renronix.viewmodels.UserRankingViewModel

/**
 * One ranking list ("type_all_time" or "type_this_month"). Rows are ranked by their order across
 * the pages added since the last clearAll, starting at 1.
 */
class RankingAdapter(var activity: Activity, private val selectedType: String) : EpoxyAdapter() {

    private val spinnerView: SpinnerViewModel = SpinnerViewModel()
    private var rankCount = 0

    init {
        addModel(spinnerView)
    }

    fun addSpinner() {
        addModel(spinnerView)
    }

    /**
     * Appends one page below the rows already shown, in place of the loading spinner.
     */
    fun addUsers(users: List<User>) {
        removeModel(spinnerView)
        for (user in users) {
            rankCount++
            addModel(UserRankingViewModel(activity, user, rankCount, selectedType))
        }
    }

    fun clearAll() {
        removeAllModels()
        rankCount = 0
    }
}
