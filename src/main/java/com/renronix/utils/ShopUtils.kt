/*
 * Keeps two separate most-recent-first lists of Shop objects in the app's default shared
 * preferences, one for recently viewed shops and one for check-ins, each stored as a JSON array
 * string under its own key. Both save methods follow the same steps on their own key: load the
 * list through the private reader, drop entries with the new shop's id, insert it at the front,
 * trim positions past MAX_RESTAURANTS and write the array back. The public getters return the
 * parsed list, or null when the key is empty or parsing throws JSONException, and
 * clearRecentAndCheckInShops removes both keys.
 */
package com.renronix.utils

import android.preference.PreferenceManager
import com.renronix.AppApplication
import com.renronix.models.Shop
import org.json.JSONArray
import org.json.JSONException

object ShopUtils {

    /**
     * Shared by both lists; with 3, positions 3 and above are the ones the trimming loops remove.
     */
    private const val MAX_RESTAURANTS = 3

    private const val NEW_PREF_RECENT_SHOPS = "pref_recent_shops_latest"

    private const val NEW_PREF_CHECKIN_SHOPS = "pref_checkin_shops_latest"

    fun saveRecentShop(shop: Shop) {
        var restaurants = ArrayList<Shop>()
        try {
            val prefResturants = getShops()
            if (prefResturants != null) {
                restaurants = getShops() ?: throw NullPointerException()
                // indices is computed once, so after a removal shifts later items left, the i <
                // size check keeps the loop from indexing past the end; saving id 7 into [5, 7, 9]
                // removes index 1 and then skips index 2.
                for (i in restaurants.indices) {
                    if (i < restaurants.size && restaurants[i].id == shop.id) {
                        restaurants.removeAt(i)
                    }
                }
                restaurants.add(0, shop)

                // With 3 stored shops plus the new one, index 3 is removed and 3 remain.
                for (i in restaurants.indices) {
                    if (i < restaurants.size && i > MAX_RESTAURANTS - 1) {
                        restaurants.removeAt(i)
                    }
                }
            } else {
                restaurants.add(0, shop)
            }

            // Shops whose jsonObject is null are not written.
            val jsonArray = JSONArray()
            for (i in restaurants.indices) {
                val jsonObject = restaurants[i].jsonObject
                if (jsonObject != null) {
                    jsonArray.put(jsonObject)
                }
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following getRecentShops sees the new list.
            PreferenceManager.getDefaultSharedPreferences(AppApplication.getContext())
                    .edit()
                    .putString(NEW_PREF_RECENT_SHOPS, jsonArray.toString())
                    .apply()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Same steps as saveRecentShop, but read from and written to the check-in key, so the two
     * lists stay separate.
     */
    fun saveCheckInShop(shop: Shop) {
        var restaurants = ArrayList<Shop>()
        try {
            val prefResturants = getCheckShops()
            if (prefResturants != null) {
                restaurants = getCheckShops() ?: throw NullPointerException()
                for (i in restaurants.indices) {
                    if (i < restaurants.size && restaurants[i].id == shop.id) {
                        restaurants.removeAt(i)
                    }
                }
                restaurants.add(0, shop)

                for (i in restaurants.indices) {
                    if (i < restaurants.size && i > MAX_RESTAURANTS - 1) {
                        restaurants.removeAt(i)
                    }
                }
            } else {
                restaurants.add(0, shop)
            }

            val jsonArray = JSONArray()
            for (i in restaurants.indices) {
                val jsonObject = restaurants[i].jsonObject
                if (jsonObject != null) {
                    jsonArray.put(jsonObject)
                }
            }
            PreferenceManager.getDefaultSharedPreferences(AppApplication.getContext())
                    .edit()
                    .putString(NEW_PREF_CHECKIN_SHOPS, jsonArray.toString())
                    .apply()
        } catch (e: JSONException) {
            // A JSONException from reading the stored check-in array lands here, leaving that key
            // unchanged.
            e.printStackTrace()
        }
    }

    fun getRecentShops(): ArrayList<Shop>? {
        var restaurants: ArrayList<Shop>? = null
        try {
            restaurants = getShops()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return restaurants
    }

    /**
     * Returns null both when no check-ins were saved and when the stored string fails to parse, so
     * callers cannot tell these cases apart.
     */
    fun getCheckInShops(): ArrayList<Shop>? {
        var restaurants: ArrayList<Shop>? = null
        try {
            restaurants = getCheckShops()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return restaurants
    }

    @Throws(JSONException::class)
    private fun getShops(): ArrayList<Shop>? {
        val resStr = PreferenceManager
                .getDefaultSharedPreferences(AppApplication.getContext())
                .getString(NEW_PREF_RECENT_SHOPS, "") ?: throw NullPointerException()
        // An empty string means the key is absent, so null is returned instead of an empty list; a
        // non-empty string that is not a JSON array of objects throws JSONException to the caller.
        if (resStr.isNotEmpty()) {
            val restaurants = ArrayList<Shop>()
            val resJsonArray = JSONArray(resStr)
            for (i in 0 until resJsonArray.length()) {
                val jsonObject = resJsonArray.getJSONObject(i)
                restaurants.add(Shop(jsonObject, true))
            }
            return restaurants
        }
        return null
    }

    @Throws(JSONException::class)
    private fun getCheckShops(): ArrayList<Shop>? {
        val resStr = PreferenceManager
                .getDefaultSharedPreferences(AppApplication.getContext())
                .getString(NEW_PREF_CHECKIN_SHOPS, "") ?: throw NullPointerException()
        if (resStr.isNotEmpty()) {
            val restaurants = ArrayList<Shop>()
            val resJsonArray = JSONArray(resStr)
            for (i in 0 until resJsonArray.length()) {
                val jsonObject = resJsonArray.getJSONObject(i)
                restaurants.add(Shop(jsonObject, true))
            }
            return restaurants
        }
        return null
    }

    fun clearRecentAndCheckInShops() {
        val sp = PreferenceManager
                .getDefaultSharedPreferences(AppApplication.getContext())
        // Two separate edits, each applied on its own, remove the recent and check-in keys
        // independently.
        sp.edit().remove(NEW_PREF_RECENT_SHOPS).apply()
        sp.edit().remove(NEW_PREF_CHECKIN_SHOPS).apply()
    }
}
