/*
 * Keeps a short list of recently seen users as a JSON array string in the default shared
 * preferences. saveRecentUser reads the list through getUsers, puts the given user first, removes
 * the current user and anything past three entries, and writes the list back. getRecentUsers and
 * clearRecentUsers read or delete the same key.
 */
package com.renronix.utils

import android.preference.PreferenceManager

import com.renronix.AppApplication
import com.renronix.models.User

import org.json.JSONArray
import org.json.JSONException

object UserUtils {

    private const val NEW_PREF_RECENT_USERS = "pref_recent_user_latest"
    private const val MAX_USERS = 3

    /**
     * A null user changes nothing. For example, with [A, B, C] stored, saving D gives [D, A, B,
     * C], and the trim loop drops index 3, leaving [D, A, B]; saving B instead removes its old
     * copy first, giving [B, A, C].
     */
    fun saveRecentUser(user: User?) {
        if (user == null) {
            return
        }
        try {
            val existingUsers = getUsers() ?: ArrayList()
            // indices is taken once before the loop, so the i < size check keeps the index inside
            // the list after a removal.
            for (i in existingUsers.indices) {
                if (i < existingUsers.size && existingUsers[i].id == user.id) {
                    existingUsers.removeAt(i)
                }
            }
            existingUsers.add(0, user)
            for (i in existingUsers.indices) {
                if (i < existingUsers.size && existingUsers[i].id.toString() == UserSettings.getUserId()) { // dont add self
                    existingUsers.removeAt(i)
                }
            }
            for (i in existingUsers.indices) { // keep last 3
                if (i < existingUsers.size && i > MAX_USERS - 1) {
                    existingUsers.removeAt(i)
                }
            }
            val users = JSONArray()
            for (i in existingUsers.indices) {
                val jsonUser = existingUsers[i].jsonObject
                // Users with no JSON form are left out of the saved array.
                if (jsonUser != null) {
                    users.put(jsonUser)
                }
            }
            PreferenceManager.getDefaultSharedPreferences(AppApplication.getContext()).edit()
                .putString(NEW_PREF_RECENT_USERS, users.toString()).apply()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Turns a parse failure into null, the same result as when nothing is stored.
     */
    fun getRecentUsers(): ArrayList<User>? {
        return try {
            getUsers()
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns null for an empty or missing value; otherwise it builds a User from each array
     * element with the flag set to true, and throws JSONException on malformed data.
     */
    @Throws(JSONException::class)
    private fun getUsers(): ArrayList<User>? {
        val jsonString = PreferenceManager.getDefaultSharedPreferences(AppApplication.getContext())
            .getString(NEW_PREF_RECENT_USERS, "")!!
        if (jsonString.length > 0) {
            val users = ArrayList<User>()
            val jsonArray = JSONArray(jsonString)
            for (index in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(index)
                val user = User(jsonObject, true)
                users.add(user)
            }
            return users
        }
        return null
    }

    fun clearRecentUsers() {
        PreferenceManager.getDefaultSharedPreferences(AppApplication.getContext()).edit()
            .remove(NEW_PREF_RECENT_USERS).apply()
    }

}
