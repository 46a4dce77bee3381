/*
 * Shows the user's bookmarked shops in a paged list with swipe-to-refresh, ten per page through
 * UserAPI.BookmarkList. fetchBookmarks fills mShopsArray, which the adapter renders, and starts an
 * asynchronous image fetch per shop that adds a Place to places. The map menu item opens the map
 * only once both lists have the same non-zero size. onScroll requests the next page while
 * hasNextPage is set and isLoading is false, and hideActiveUI clears isLoading and the spinners
 * when a response or error arrives.
 */
package com.renronix.screens.me

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.adapters.BookmarkAdapter
import com.renronix.models.Place
import com.renronix.models.Shop
import com.renronix.networking.UserAPI
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.DateTimeUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.viewmodels.NewBaseEpoxyHolder
import timber.log.Timber

class BookmarkActivity : AppCompatActivity(), AbsListView.OnScrollListener {

    /**
     * Built over mShopsArray, so each change to that list is followed by notifyDataSetChanged.
     */
    private var mAdapter: BookmarkAdapter? = null

    private val mShopsArray = ArrayList<Shop>()

    /**
     * Filled by image callbacks, so it can hold fewer entries than mShopsArray while images are
     * still loading.
     */
    private val places: ArrayList<Place> = ArrayList()

    private var hasNextPage = false
    /**
     * Stops repeated onScroll calls from starting a second request before the first one answers.
     */
    private var isLoading = false
    private var mCurrentPage = 1
    private var mFooterProgressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_bookmark)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)

            title = "Bookmark"
        }

        val footer = layoutInflater.inflate(R.layout.footer_progress_bar, null)
        mFooterProgressBar = footer.findViewById(R.id.progress_bar)

        val listView = findViewById<ListView>(R.id.listView)
        // The footer adds one to the totalItemCount that onScroll receives.
        listView.addFooterView(footer)

        mAdapter = BookmarkAdapter(this, mShopsArray)
        findViewById<ListView>(R.id.listView).adapter = mAdapter

        findViewById<ListView>(R.id.listView).setOnScrollListener(this)

        findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.VISIBLE

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            fetchBookmarks(1)
        }

        fetchBookmarks(1)
    }

    override fun onBackPressed() {
        super.onBackPressed()

        this.finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_map, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.item_map -> {
                // With 10 shops and 7 places ready, the map stays closed and the "Preparing map
                // view" toast shows instead.
                if (places.size == mShopsArray.size && places.size != 0) {
                    PlacesClusteringMapActivity.open(this, places)
                }

                if (mShopsArray.size == 0) {
                    Utils.showToastWithStatus("No bookmark to show")
                } else if (places.size != mShopsArray.size) {
                    Utils.showToastWithStatus("Preparing map view")
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    private fun fetchBookmarks(page: Int) {
        // The page is recorded once its response arrives so onScroll asks for the page after the
        // last one loaded.
        isLoading = true

        val request = UserAPI.BookmarkList(page, 10, Response.Listener {
            // A refresh clears both lists only once its response arrives, so the old rows stay
            // visible until then.
            if (page == 1) {
                mShopsArray.clear()
                places.clear()
            }

            Timber.d("Bookmark response$it")

            mCurrentPage = page

            // A missing has_next_page reads as false, which stops further paging.
            hasNextPage = it.optBoolean("has_next_page")

            val shopsArray = it.optJSONArray("bookmarks")

            shopsArray?.let { array ->
                val length = array.length()
                for (i in 0 until length) {
                    val shopObject = array.optJSONObject(i)
                    val shop = Shop(shopObject)
                    mShopsArray.add(shop)

                    preparePlaceImage(shop)
                }
            }

            mAdapter?.notifyDataSetChanged()

            hideActiveUI()
            handleEmptyView()
        }, Response.ErrorListener {
            // mCurrentPage is left unchanged, so the next scroll to the end retries the same page.
            Utils.showToastWithStatus("Error getting bookmark, please try again")
            hideActiveUI()
            findViewById<LinearLayout>(R.id.viewEmpty).visibility = View.GONE
        })

        request.start()
    }

    private fun hideActiveUI() {
        findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
        findViewById<LinearLayout>(R.id.viewEmpty).visibility = View.GONE
        mFooterProgressBar?.visibility = View.GONE
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

        // Reached on both the success and the error path, which lets onScroll load again.
        isLoading = false
    }

    fun openDeleteDialog(position: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Remove bookmark")
        builder.setMessage("Are you sure?")
        builder.setPositiveButton("Remove") { dialog, _ ->
            val shop = mShopsArray[position]
            unBookmarkShop(shop)

            mShopsArray.removeAt(position)
            // Removing the matching Place keeps the two lists the same size, so the map check
            // still passes after a delete.
            places.removeAll { it.id == shop.id }
            mAdapter?.notifyDataSetChanged()

            handleEmptyView()
        }
        builder.setNegativeButton("Cancel", null)
        val dialog = builder.create()
        dialog.show()
    }

    override fun onScroll(
        absListView: AbsListView,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
        // Load the next page once the end of the list is visible
        val loadMore = firstVisibleItem >= totalItemCount - visibleItemCount
        if (hasNextPage && loadMore && !isLoading) {
            fetchBookmarks(mCurrentPage + 1)

            // Shown after the request starts; hideActiveUI hides it again.
            mFooterProgressBar?.visibility = View.VISIBLE
        }
    }

    override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
    }

    private fun unBookmarkShop(shop: Shop) {
        // The result is not checked, and the row has already been removed locally.
        UserAPI.Unbookmark(UserSettings.getUserId(), shop).start()
    }

    /**
     * Called after every load and removal so the empty view matches the current list.
     */
    private fun handleEmptyView() {
        findViewById<LinearLayout>(R.id.viewEmpty).visibility =
            if (mShopsArray.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun preparePlaceImage(shop: Shop) {
        ImageUtils.getBase64Image(
            this,
            shop.coverPhotoUrl,
            ImageUtils.ImageCallback {
                val place =
                    Place(shop, it)

                // The shop may have been removed or cleared by a refresh before its image arrives,
                // and this check keeps a stale Place out of the list.
                if (mShopsArray.contains(shop)) {
                    places.add(place)
                }
            }
        )
    }

    companion object {
        /**
         * Starts the screen with no extras, and the first page loads in onCreate.
         */
        fun openActivity(context: Context) {
            context.startActivity(Intent(context, BookmarkActivity::class.java))
        }
    }
}
