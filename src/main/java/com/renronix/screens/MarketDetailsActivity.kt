package com.renronix.screens

import android.app.Activity
import android.content.Context

import com.android.volley.Response
import com.renronix.models.Market
import com.renronix.models.Place
import com.renronix.networking.MarketAPI
import com.renronix.utils.PlaceType
import com.renronix.utils.ShareUtils
import com.renronix.utils.UserSettings

import org.json.JSONObject

/**
 * A halal market's (store's) page, the same page as HotelDetailsActivity: details and halal
 * amenities, the restaurants nearby and its posts, which can be written with @mentions and a
 * photo, and edited, deleted and liked through their rows. The market can be saved offline and
 * shared.
 */
class MarketDetailsActivity : BasePlacePostsActivity<Market>(PlaceType.MARKET, "Error loading store, please try again.") {

    override fun fromIntent(): Market = Market.toObject(intent.getStringExtra(EXTRA_MARKET))

    override fun loaded(response: JSONObject) = Market(response)

    /**
     * Saved markets are listed in the Saved screen's Stores tab.
     */
    override fun toPlace(base64Photo: String?) = Place(mItem, base64Photo)

    override val photoCount: Int
        get() = mItem.shopPhotoCount

    override fun shareURL(): String = ShareUtils.buildMarketURL(mItem.slug, mItem.publicId)

    override fun showRequest(listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
            MarketAPI.Show(mItem.id.toString(), UserSettings.getUserId(), listener, errorListener)

    override fun pageRequest(page: Int, count: Int, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
            MarketAPI.PostsList(mItem.id, UserSettings.getUserId(), page, count, listener, errorListener)

    override fun addPostRequest(args: Map<String, String>, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
            MarketAPI.AddPost(args, listener, errorListener)

    override fun addPostImageRequest(args: Map<String, String>, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
            MarketAPI.AddPostImage(args, listener, errorListener)

    override fun editPostRequest(args: Map<String, String>, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
            MarketAPI.EditPost(args, listener, errorListener)

    companion object {
        private const val EXTRA_MARKET = "obj_market"

        @JvmStatic
        fun open(context: Context, market: Market) {
            start(context, MarketDetailsActivity::class.java, EXTRA_MARKET, Market.toString(market))
        }

        /**
         * Used after adding a market; levelUp shows the celebration screen on top.
         */
        @JvmStatic
        fun open(activity: Activity, market: Market, levelUp: Boolean) {
            start(activity, MarketDetailsActivity::class.java, EXTRA_MARKET, Market.toString(market), levelUp)
        }
    }
}
