/*
 * Shows the signed-in user's ranking: a spinner first, then a header and a points breakdown once
 * point details for the selected country arrive. It can instead show a login prompt whose button
 * opens LoginActivity.
 */
package com.renronix.adapters

import android.app.Activity
import android.view.View
import com.airbnb.epoxy.EpoxyAdapter
import com.android.volley.Response
import com.renronix.models.Point
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.screens.start.LoginActivity
import com.renronix.utils.UserSettings
import com.renronix.viewmodels.EmptyDataViewModel
import com.renronix.viewmodels.MyRankingHeaderViewModel
import com.renronix.viewmodels.MyRankingPointsDetailsViewModel
import com.renronix.viewmodels.SpinnerViewModel
import org.json.JSONObject

class MyRankingAdapter (var activity: Activity) : EpoxyAdapter() {

    private val spinnerView : SpinnerViewModel = SpinnerViewModel()
    /**
     * The button click is routed to pushLoginButton, which starts the login screen from the held
     * activity.
     */
    private val loginView  = EmptyDataViewModel("Please login to view your ranking details", "Login Now", View.OnClickListener{pushLoginButton()})

    init {
        addModel(spinnerView)
    }

    fun addUser(user: User) {
        val countryCode = UserSettings.getSelectedCountryCode()
        getPoint(countryCode, user)
    }

    /**
     * The request uses the stored user id, not the passed user's. On a non-null reply the Point is
     * attached to user, and every model, including the spinner or login prompt, is replaced by the
     * two ranking rows. Errors leave the list unchanged.
     */
    private fun getPoint(countryCode: String, user: User) {
        UserAPI.PointDetails(UserSettings.getUserId(), countryCode,
            Response.Listener<JSONObject> {
                if (it != null) {
                    val point = Point(it, countryCode)
                    user.point = point
                    clearAll()
                    addModel(MyRankingHeaderViewModel(activity, user))
                    addModel(MyRankingPointsDetailsViewModel(activity, user))
                }
            },
            Response.ErrorListener{
            }).start()
    }

    fun addSpinner() {
        addModel(spinnerView)
    }

    fun showLoginView() {
        removeAllModels()
        addModel(loginView)
    }

    fun clearAll() {
        removeAllModels()
    }

    private fun pushLoginButton(){
        if (activity != null) {
            LoginActivity.openActivity(activity)
        }
    }
}
