package com.renronix.utils

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import com.renronix.AppApplication

/**
 * The current search, kept in its own preference file: keyword, location name and "lat,lng"
 * coordinate, the selected country, and the user's own coordinate when it is known. Missing
 * values read as "", and saving null removes a value.
 */
object SearchUtils {

    private const val PREFS_NAME = "search-prefs"
    private const val PREF_SEARCH_KEYWORD = "search_keyword"
    private const val PREF_SEARCH_LOCATION_NAME = "search_location_name"
    private const val PREF_SEARCH_LOCATION_COORDINATE = "search_location_coordinate"
    private const val PREF_SELECTED_COUNTRY = "selected_country"
    private const val PREF_USER_COORDINATE = "user_coordinate"

    private val prefs: SharedPreferences
        get() = AppApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Kotlin callers may also read this as searchLocationName. The getter has its own JVM name so
     * that it does not clash with this function.
     */
    @JvmStatic
    fun getSearchLocationName(): String = prefs.getString(PREF_SEARCH_LOCATION_NAME, "")!!

    val searchLocationName: String
        @JvmName("searchLocationName") get() = getSearchLocationName()

    @JvmStatic
    fun saveSearchLocationName(name: String?) {
        prefs.edit().putString(PREF_SEARCH_LOCATION_NAME, name).apply()
    }

    /**
     * "lat,lng", for example "35.68,139.76". Also readable as searchLocationCoordinate.
     */
    @JvmStatic
    fun getSearchLocationCoordinate(): String = prefs.getString(PREF_SEARCH_LOCATION_COORDINATE, "")!!

    val searchLocationCoordinate: String
        @JvmName("searchLocationCoordinate") get() = getSearchLocationCoordinate()

    @JvmStatic
    fun saveSearchLocationCoordinate(coordinate: String?) {
        prefs.edit().putString(PREF_SEARCH_LOCATION_COORDINATE, coordinate).apply()
    }

    @JvmStatic
    fun getSelectedCountry(): String = prefs.getString(PREF_SELECTED_COUNTRY, "")!!

    @JvmStatic
    fun saveSelectedCountry(country: String?) {
        prefs.edit().putString(PREF_SELECTED_COUNTRY, country).apply()
    }

    @JvmStatic
    fun getSearchKeyword(): String = prefs.getString(PREF_SEARCH_KEYWORD, "")!!

    @JvmStatic
    fun saveSearchKeyword(keyword: String?) {
        prefs.edit().putString(PREF_SEARCH_KEYWORD, keyword).apply()
    }

    /**
     * Saving "" forgets the user's position.
     */
    @JvmStatic
    fun saveUserCoordinate(coordinate: String?) {
        prefs.edit().putString(PREF_USER_COORDINATE, coordinate).apply()
    }

    /**
     * The saved "lat,lng" as a Location, for distances to shops. Null when none is saved.
     */
    @JvmStatic
    fun getUserCoordinate(): Location? {
        val coordinate = prefs.getString(PREF_USER_COORDINATE, "")!!
        if (coordinate.isEmpty()) return null
        val latLng = coordinate.split(",")
        val location = Location("user_location")
        location.latitude = latLng[0].toDouble()
        location.longitude = latLng[1].toDouble()
        return location
    }

    /**
     * Forgets the whole search state, for example on logout.
     */
    @JvmStatic
    fun clearSearchHistory() {
        prefs.edit().clear().apply()
    }
}
