package com.renronix.screens.search

import com.android.volley.Response
import com.renronix.networking.ShopAPI
import com.renronix.utils.LocationUtils
import com.renronix.utils.SearchUtils

import org.json.JSONObject

/**
 * First step of the search chain. It resolves the location, requests new shops, and its query,
 * isNearby and radius are reused later for the regular shop fetch.
 */
class NewShopRequestListener(
    val fragment: NewSearchResultsFragment,
    val query: String,
    val isNearby: Boolean,
    val radius: Int) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        // Fragment fields are set before the comparisons below, which read them.
        fragment.mState = response.optString("state")
        fragment.mCountry = response.optString("country")
        fragment.mCity = response.optString("city")

        val code = LocationUtils.getCodeByCountryName(fragment.mCountry)
        // The country is saved before the new-shop request starts.
        SearchUtils.saveSelectedCountry(fragment.mCountry)

        // Narrow the new-shop request to the level (city, state or country) the search location names
        if (SearchUtils.getSearchLocationName() == fragment.mCity) {
            // City is tested first, so when a city and its state share a name, the city-level
            // request wins.
            ShopAPI.NewShop(query,
                code,
                fragment.mState,
                fragment.mCity,
                NewShopCityListener(this),
                NewShopCityErrorListener(this)).start()
        } else if (SearchUtils.getSearchLocationName() == fragment.mState) {
            ShopAPI.NewShop(query,
                code,
                fragment.mState,
                NewShopStateListener(this),
                NewShopStateErrorListener(this)).start()
        } else if (SearchUtils.getSearchLocationName() == fragment.mCountry) {
            ShopAPI.NewShop(query,
                code,
                NewShopCountryListener(this),
                NewShopCountryErrorListener(this)).start()
        } else {
            // With no match, state and city are both sent, as at city level, but failures go to
            // the default handlers.
            ShopAPI.NewShop(query,
                code,
                fragment.mState,
                fragment.mCity,
                NewShopDefaultListener(this),
                NewShopDefaultErrorListener(this)).start()
        }
    }

    /**
     * The regular shop fetch that ends the chain, page 1: nearby shops when isNearby is set,
     * otherwise a search on the query.
     */
    fun fetchShops() {
        if (isNearby) {
            fragment.fetchNearbyShops(1, radius)
        } else {
            fragment.fetchShop(query, 1, radius)
        }
    }

}
