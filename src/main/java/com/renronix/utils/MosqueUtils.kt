/*
 * Keeps a short most-recent-first list of Mosque objects in the app's default shared preferences,
 * stored as one JSON array string under a single key. saveRecentMosque reads the stored list
 * through getMosques, drops entries with the same id, puts the new mosque at the front, trims
 * positions past MAX_MOSQUES and writes the array back. getRecentMosques returns the parsed list
 * or null, and clearRecentMosques deletes the key so later reads return null.
 */
package com.renronix.utils

import android.preference.PreferenceManager
import com.renronix.AppApplication
import com.renronix.models.Mosque
import org.json.JSONArray
import org.json.JSONException

object MosqueUtils {

    /**
     * The highest index kept is MAX_MOSQUES - 1, so with 3 the trimming loop targets positions 3
     * and up.
     */
    private const val MAX_MOSQUES = 3

    private const val NEW_PREF_RECENT_MOSQUES = "pref_recent_mosque_latest"

    fun saveRecentMosque(mosque: Mosque) {
        var mosques = ArrayList<Mosque>()
        try {
            val prefMosque = getMosques()
            if (prefMosque != null) {
                mosques = getMosques() ?: throw NullPointerException()
                // The index range is fixed when the loop starts, so the i < size check stops reads
                // past the end after a removal; saving B into [A, B, C] removes index 1, leaving
                // [A, C], and index 2 is then skipped.
                for (i in mosques.indices) {
                    if (i < mosques.size && mosques[i].id == mosque.id) {
                        mosques.removeAt(i)
                    }
                }
                mosques.add(0, mosque)

                // Starting from 3 stored items plus the new one, index 3 passes both checks and is
                // removed, leaving 3 entries.
                for (i in mosques.indices) {
                    if (i < mosques.size && i > MAX_MOSQUES - 1) {
                        mosques.removeAt(i)
                    }
                }
            } else {
                mosques.add(0, mosque)
            }

            val jsonArray = JSONArray()
            // Entries whose jsonObject is null are left out of the saved array.
            for (i in mosques.indices) {
                val jsonObject = mosques[i].jsonObject
                if (jsonObject != null) {
                    jsonArray.put(jsonObject)
                }
            }
            PreferenceManager.getDefaultSharedPreferences(AppApplication.getContext())
                    .edit()
                    .putString(NEW_PREF_RECENT_MOSQUES, jsonArray.toString())
                    .apply()
        } catch (e: JSONException) {
            // A malformed stored string makes getMosques throw, so nothing is written and the
            // stored value stays as it was.
            e.printStackTrace()
        }
    }

    fun getRecentMosques(): ArrayList<Mosque>? {
        var mosques: ArrayList<Mosque>? = null
        try {
            mosques = getMosques()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return mosques
    }

    @Throws(JSONException::class)
    private fun getMosques(): ArrayList<Mosque>? {
        val mosquesStr = PreferenceManager
                .getDefaultSharedPreferences(AppApplication.getContext())
                .getString(NEW_PREF_RECENT_MOSQUES, "") ?: throw NullPointerException()
        // An empty string means the key is missing or was cleared, which yields null rather than
        // an empty list.
        if (mosquesStr.isNotEmpty()) {
            val mosques = ArrayList<Mosque>()
            val mosquesJsonArray = JSONArray(mosquesStr)
            for (i in 0 until mosquesJsonArray.length()) {
                val jsonObject = mosquesJsonArray.getJSONObject(i)
                mosques.add(Mosque(jsonObject, true))
            }
            return mosques
        }
        return null
    }

    fun clearRecentMosques() {
        PreferenceManager
                .getDefaultSharedPreferences(AppApplication.getContext())
                .edit()
                .remove(NEW_PREF_RECENT_MOSQUES)
                .apply()
    }
}
