/*
 * Lists the saved places of one type, which comes from the argument that newInstance sets.
 * onViewCreated sets up the RecyclerView, and fetchData then loads stored places through
 * RealmUtils. For the "Restaurant" type it also syncs online bookmarks, ten per page, with two
 * seconds between pages. Each online shop whose id is not yet stored goes to addShop, which
 * fetches the cover image as base64, adds a Place to the adapter and saves the shop with its
 * image. syncHandler holds the delayed page requests, and onDestroyView removes them.
 */
package com.renronix.screens

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.SavedPlacesAdapter
import com.renronix.models.Place
import com.renronix.models.Shop
import com.renronix.networking.UserAPI
import com.renronix.utils.ImageUtils
import com.renronix.utils.RealmUtils
import com.renronix.utils.Utils
import com.renronix.widgets.StartOffsetItemDecoration

import kotlinx.android.synthetic.main.fragment_saved_places.*

import org.json.JSONObject

class SavedPlacesFragment : Fragment() {
    private var mAdapter: SavedPlacesAdapter? = null
    private var type: String? = "Restaurant"
    /**
     * Page number of the most recent bookmark request. The next delayed request adds one to it.
     */
    internal var currentPage = 1
    internal var hasNextPage: Boolean = false
    private var onlineShops = ArrayList<Shop>()
    private val syncHandler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_saved_places, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments are always set by newInstance, so the type comes from there and not from the
        // default above.
        type = arguments.getString(TYPE)
        val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        mAdapter = SavedPlacesAdapter(activity, type)
        mRecyclerView!!.setHasFixedSize(true)
        mRecyclerView!!.layoutManager = linearLayoutManager
        mRecyclerView!!.adapter = mAdapter

        val offset = resources.getDimensionPixelOffset(R.dimen.start_offset)
        mRecyclerView!!.addItemDecoration(StartOffsetItemDecoration(offset))

        fetchData()
    }

    override fun onDestroyView() {
        // Drops pending page requests, so the sync stops once the view is gone.
        syncHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private fun fetchData() {
        val places = RealmUtils.getPlaces(type)

        // When stored places are null, the no-data view is shown and the online sync is skipped,
        // even for restaurants.
        if (places != null) {
            mAdapter?.addPlaces(activity, places)

            if (type == "Restaurant") {
                syncOnlineBookmarks(1)
            }
        } else {
            mAdapter?.showNoDataView()
        }
    }

    internal fun syncOnlineBookmarks(page: Int) {
        currentPage = page
        val bookMarkAPI = UserAPI.BookmarkList(currentPage, 10, Response.Listener<JSONObject> { response ->
            val jsonArray = response.optJSONArray("bookmarks");
            hasNextPage = response.optBoolean("has_next_page")
            if (jsonArray != null) {
                val len = jsonArray.length()

                for (i in 0 until len) {
                    val shop = Shop(jsonArray.optJSONObject(i))
                    // Shops already saved by id are skipped, so a repeated sync does not add them
                    // twice.
                    if (!RealmUtils.isExistInDatabase(shop.id)) {
                        addShop(shop)
                    }
                }
            }

            // No new page is scheduled once the view is destroyed. A request already in flight can
            // still finish, but it schedules nothing after it.
            if (hasNextPage && view != null) {
                // syncHandler posts to the looper of the thread that created this fragment.
                syncHandler.postDelayed({ syncOnlineBookmarks(currentPage + 1) }, 2000)
            }
        }, Response.ErrorListener {
            // A failed page shows a toast and ends the chain, because no retry is scheduled.
            Utils.showToastWithStatus("Error getting bookmark, please try again")
        })
        bookMarkAPI.start()
    }

    internal fun addShop(shop: Shop) {
        // The adapter update and the save both wait for the image callback, so the shop appears
        // only after its image has been fetched.
        ImageUtils.getBase64Image(activity, shop.coverPhotoUrl, object : ImageUtils.ImageCallback {
            override fun getEncodedImage(encodedImage: String?) {
                val place = Place(shop, encodedImage)
                if (mAdapter != null) {
                    mAdapter?.addPlace(activity, place)
                }

                // The shop is saved even when the adapter is gone, so the next fetchData finds it
                // in stored places.
                RealmUtils.save(shop, encodedImage)
            }
        })
    }

    companion object {
        private const val TYPE = "saved_places_fragment_type"

        /**
         * The type is kept in the arguments bundle, which is read back in onViewCreated.
         */
        fun newInstance(type: String): SavedPlacesFragment {
            val fragment = SavedPlacesFragment()
            val args = Bundle()
            args.putString(TYPE, type)
            fragment.arguments = args
            return fragment
        }
    }
}
