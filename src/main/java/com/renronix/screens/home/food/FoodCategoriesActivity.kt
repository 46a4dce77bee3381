/*
 * Shows the shops listed in the explore feed as a grid of food categories, with a search box that
 * narrows them by title. The full fetch and the title search both call ExploreAPI.GetExplore, pick
 * every shop item out of each multiple_curations entry, refill one shared list and tell the
 * adapter to redraw. Each request takes a new number from mRequestId, and a reply whose number is
 * no longer the newest is dropped. The two reply handlers then switch between the grid, the empty
 * view and the error view and stop the spinners.
 */
package com.renronix.screens.home.food

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView

import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.CategoryAdapter
import com.renronix.models.Curation
import com.renronix.networking.ExploreAPI
import com.renronix.screens.MainActivity
import com.renronix.utils.LocationUtils
import com.renronix.utils.SearchUtils
import com.renronix.utils.UserSettings

import kotlinx.android.synthetic.main.activity_food_categories.*

import timber.log.Timber

class FoodCategoriesActivity : AppCompatActivity() {

    /**
     * Set to this in onCreate and used only to build the adapter.
     */
    private lateinit var mActivity: Activity

    companion object {
        /**
         * Starts the screen with no extras; it needs nothing from the caller.
         */
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, FoodCategoriesActivity::class.java))
        }
    }

    /**
     * Passed to the adapter in onCreate; both fetch paths clear and refill this same list before
     * calling notifyDataSetChanged.
     */
    private val mExplores = arrayListOf<Curation>()
    /**
     * Null until onCreate builds it, so the reply handlers reach it through a safe call.
     */
    private var mAdapter: CategoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food_categories)

        mActivity = this

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setTitle("Food Categories")
        }

        // A pull to refresh is ignored while a full fetch is pending. A pending search does not
        // block it, because only fetchCategories sets isLoading.
        swipeRefreshLayout.setOnRefreshListener {
            if (isLoading) {
                return@setOnRefreshListener
            }
            fetchCategories()
        }

        // Retry repeats the search if the box holds text, otherwise the full fetch. The match
        // ignores case, so capitalize changes nothing in the results.
        mRetryButton.setOnClickListener {
            val q = searchView.query.toString()
            if (q.isNotBlank()) searchCategory(q.capitalize()) else fetchCategories()
        }

        fetchCategories()
        // The spinner is hidden again by stopAllProgressIndicator when the newest reply or error
        // arrives.
        showProgressBar(true)

        mAdapter = CategoryAdapter(mActivity, mExplores)
        mGridView.adapter = mAdapter

        // With an empty box, gaining or losing focus both start a full fetch. With text in the
        // box, only gaining focus runs a search.
        searchView.setOnQueryTextFocusChangeListener { view, hasFocus ->
            val query = searchView.query.toString()
            if (query.isNotEmpty().not()) {
                fetchCategories()
                return@setOnQueryTextFocusChangeListener
            }
            if (hasFocus == true) {
                val q = searchView.query.toString()
                searchCategory(q.capitalize())
            }
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                Timber.d("onQueryTextSubmit %s", query)
                // A blank query starts a full fetch and then still runs searchCategory. Only the
                // reply to the latest request is used, so searchCategory's list is what is shown:
                // every shop for an empty query, but only shops whose title contains that
                // whitespace for a whitespace-only query.
                if (query.isBlank()) {
                    fetchCategories()
                }
                // The raw query is saved, not the capitalized one.
                SearchUtils.saveSearchKeyword(query)
                searchCategory(query.capitalize())
                return true
            }

            // Runs on each keystroke, and each call takes a new request number. When typing "ri",
            // only the reply for "ri" is applied and the one for "r" is dropped.
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isBlank()) {
                    fetchCategories()
                }
                searchCategory(newText.capitalize())
                return false
            }
        })
    }

    /**
     * Unlike searchCategory, this hides every empty view at the start and marks loading, so a
     * refresh cannot overlap it.
     */
    private fun fetchCategories() {
        hideAllEmptyView()
        isLoading = true
        val requestId = ++mRequestId
        ExploreAPI.GetExplore(Response.Listener { response ->
            if (requestId != mRequestId) return@Listener
            mEmptyErrorView.visibility = View.GONE
            mExplores.clear()
            Timber.d("Response %s",response)
            response.optJSONArray("array")?.let { array ->
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i)
                    // getString needs every entry to have a type and throws JSONException when it
                    // is missing. A multiple_curations entry without a curations array throws as
                    // well. For entries [{multiple_curations: [shop, product]}, {banner}], one
                    // Curation is added.
                    if (obj.getString("type") == "multiple_curations") {
                        val curations = obj.optJSONArray("curations") ?: throw NullPointerException()
                        for (j in 0 until curations.length()) {
                            val cur = curations.optJSONObject(j)
                            if (cur.getString("item_type") == "shop") {
                                mExplores.add(Curation(cur))
                            }
                        }
                    }
                }
                // An empty result, whether no shops or no multiple_curations entries, shows the
                // location-based empty message instead of a blank grid.
                if (mExplores.size > 0) {
                    hideAllEmptyView()
                } else {
                    showEmptyView()
                }
                mAdapter?.notifyDataSetChanged()
            }
            stopAllProgressIndicator()
            mRetryButton.isEnabled = true
        }, Response.ErrorListener { error ->
            if (requestId != mRequestId) return@ErrorListener
            stopAllProgressIndicator()
            showEmptyErrorView()
            mEmptyErrorView.visibility = View.VISIBLE
            mRetryButton.isEnabled = true
        }).start()
    }

    private fun searchCategory(searchValue: String) {
        // Does not set isLoading or hide the empty views first, so the previous message stays
        // visible until this reply arrives.
        val requestId = ++mRequestId
        ExploreAPI.GetExplore(Response.Listener { response ->
            if (requestId != mRequestId) return@Listener
            mExplores.clear()
            Timber.d("Response %s",response)
            response.optJSONArray("array")?.let { array ->
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i)
                    if (obj.getString("type") == "multiple_curations") {
                        val curations = obj.optJSONArray("curations") ?: throw NullPointerException()
                        for (j in 0 until curations.length()) {
                            val cur = curations.optJSONObject(j)
                            if (cur.getString("item_type") == "shop") {
                                // The title match is a substring test that ignores case, so
                                // "rice" matches both "Rice Bowl" and "Fried rice". An empty query
                                // matches every title, and a shop with no title matches only an
                                // empty query.
                                val value = cur.optString("title", "")
                                if (value.contains(searchValue, ignoreCase = true)) {
                                    mExplores.add(Curation(cur))
                                }
                            }
                        }
                    }
                }
                if (mExplores.size > 0) {
                    hideAllEmptyView()
                } else {
                    showEmptyView()
                }
                mAdapter?.notifyDataSetChanged()
            }
            stopAllProgressIndicator()
            mRetryButton.isEnabled = true
        }, Response.ErrorListener { error ->
            if (requestId != mRequestId) return@ErrorListener
            stopAllProgressIndicator()
            showEmptyErrorView()
            mEmptyErrorView.visibility = View.VISIBLE
            mRetryButton.isEnabled = true
        }).start()

    }

    /**
     * Only fetchCategories sets this true. stopAllProgressIndicator clears it in the handler of
     * whichever request is newest, which may be a later search.
     */
    private var isLoading : Boolean = false

    /**
     * Each request captures the incremented value and its handlers compare it against this field.
     * If a fetch takes 1 and two searches take 2 and 3, only the handlers for 3 do anything.
     */
    private var mRequestId = 0

    private fun showProgressBar(option:Boolean) {
        progressBarCenter.visibility = if(option) View.VISIBLE else View.GONE
    }

    /**
     * Picks the narrowest place that is not "none": the city first, then the state, then the
     * country name from the country code. Together the three branches cover every case, so one
     * message is always set.
     */
    private fun showEmptyView() {
        mEmptyLayout.visibility = View.VISIBLE
        if (UserSettings.getSelectedCity() != "none") {
            mEmptyTextView.text =
                "No food categories available in " + UserSettings.getSelectedCity()
        } else if (UserSettings.getSelectedState() != "none"
            && UserSettings.getSelectedCity() == "none") {
            mEmptyTextView.text =
                "No food categories available in " + UserSettings.getSelectedState()
        } else if (UserSettings.getSelectedCity() == "none"
            && UserSettings.getSelectedState() == "none") {
            mEmptyTextView.text = "No food categories available in " +
                    LocationUtils.getCountryNameByCode(this, UserSettings.getSelectedCountryCode())
        }
        mEmptyErrorView.visibility = View.GONE
        mEmptyLoginView.visibility = View.GONE
    }

    private fun hideAllEmptyView() {
        mEmptyLoginView.visibility = View.GONE
        mEmptyErrorView.visibility = View.GONE
        mEmptyLayout.visibility = View.GONE
    }

    /**
     * Called only from the newest request's handlers, so it ends the pull indicator, the center
     * spinner and the loading flag together.
     */
    private fun stopAllProgressIndicator() {
        swipeRefreshLayout.isRefreshing = false
        showProgressBar(false)
        isLoading = false
    }

    private fun showEmptyErrorView() {
        mEmptyErrorView.visibility = View.VISIBLE
        mEmptyLayout.visibility = View.GONE
        mEmptyLoginView.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The inflated menu supplies the item_cancel action handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_location_picker, menu)
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // If this screen is the only one in its task, MainActivity is started with
        // FLAG_ACTIVITY_CLEAR_TOP so that going back lands there instead of leaving the app.
        if (isTaskRoot) {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        } else {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The cancel item leaves the screen the same way the back key does, but without calling
        // super.onBackPressed.
        if (item.itemId == R.id.item_cancel) {
            if (isTaskRoot) {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            } else {
                finish()
            }

            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
