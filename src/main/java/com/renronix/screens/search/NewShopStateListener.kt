/*
 * Takes the state-level new-shop response and builds Shop objects from its "shops" array. When at
 * least one exists, it adds a "New restaurant in <location>" title and the shops to the fragment's
 * adapter and refreshes it. It then hides the title text view if the layout contains it, and hands
 * control back to NewShopRequestListener, whose fetchShops loads page 1 of regular shops.
 */
package com.renronix.screens.search

import android.view.View
import android.widget.TextView

import com.android.volley.Response
import com.renronix.R
import com.renronix.models.Shop
import com.renronix.utils.SearchUtils

import org.json.JSONObject

class NewShopStateListener(private val outer: NewShopRequestListener): Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        val inputArray = response.optJSONArray("shops")

        // With no "shops" array the listener does nothing at all, and the chain stops without a
        // regular shop fetch.
        if (inputArray != null) {
            val shops = ArrayList<Shop>()
            for (i in 0 until inputArray.length()) {
                val singleObj = inputArray.optJSONObject(i)
                shops.add(Shop(singleObj))
            }
            if (shops.size != 0) {
                outer.fragment.mAdapter?.addTitle("New restaurant in " + SearchUtils.getSearchLocationName())
                outer.fragment.mAdapter?.addNewShop(shops)
                outer.fragment.mAdapter?.notifyDataSetChanged()
            }
            val textCheck : TextView?
            textCheck = outer.fragment.view!!.findViewById(R.id.mTitleTextView)
            if (textCheck != null){
                val titleView : TextView
                titleView = outer.fragment.view!!.findViewById(R.id.mTitleTextView)
                titleView.visibility = View.GONE
            }
            // Always fetches page 1: nearby shops when isNearby is set, otherwise a search on the
            // query.
            outer.fetchShops()
        }
    }

}
