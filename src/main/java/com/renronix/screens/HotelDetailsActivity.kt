package com.renronix.screens

import android.app.Activity
import android.content.Context

import com.android.volley.Response
import com.renronix.models.Hotel
import com.renronix.models.Place
import com.renronix.networking.HotelAPI
import com.renronix.utils.PlaceType
import com.renronix.utils.ShareUtils
import com.renronix.utils.UserSettings

import org.json.JSONObject

/**
 * A hotel's page: its details and halal amenities, the restaurants nearby and its posts. Posts can
 * be written with @mentions and a photo, and edited, deleted and liked through their rows. The
 * hotel can be saved offline and shared. MarketDetailsActivity is the same page for a market.
 */
class HotelDetailsActivity : BasePlacePostsActivity<Hotel>(PlaceType.HOTEL, "Error loading accommodation, please try again.") {

    override fun fromIntent(): Hotel = Hotel.toObject(intent.getStringExtra(EXTRA_HOTEL))

    override fun loaded(response: JSONObject) = Hotel(response)

    /**
     * Saved hotels are listed in the Saved screen's Accomodations tab.
     */
    override fun toPlace(base64Photo: String?) = Place(mItem, base64Photo)

    override val photoCount: Int
        get() = mItem.shopPhotoCount

    override fun shareURL(): String = ShareUtils.buildHotelURL(mItem.slug, mItem.publicId)

    override fun showRequest(listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
            HotelAPI.Show(mItem.id.toString(), UserSettings.getUserId(), listener, errorListener)

    override fun pageRequest(page: Int, count: Int, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
            HotelAPI.PostsList(mItem.id, UserSettings.getUserId(), page, count, listener, errorListener)

    override fun addPostRequest(args: Map<String, String>, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
            HotelAPI.AddPost(args, listener, errorListener)

    override fun addPostImageRequest(args: Map<String, String>, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
            HotelAPI.AddPostImage(args, listener, errorListener)

    override fun editPostRequest(args: Map<String, String>, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
            HotelAPI.EditPost(args, listener, errorListener)

    companion object {
        private const val EXTRA_HOTEL = "obj_hotel"

        @JvmStatic
        fun open(context: Context, hotel: Hotel) {
            start(context, HotelDetailsActivity::class.java, EXTRA_HOTEL, Hotel.toString(hotel))
        }

        /**
         * Used after adding a hotel; levelUp shows the celebration screen on top.
         */
        @JvmStatic
        fun open(activity: Activity, hotel: Hotel, levelUp: Boolean) {
            start(activity, HotelDetailsActivity::class.java, EXTRA_HOTEL, Hotel.toString(hotel), levelUp)
        }
    }
}
