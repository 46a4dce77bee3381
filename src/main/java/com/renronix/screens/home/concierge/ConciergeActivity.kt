/*
 * Shows a list of concierge services loaded over the network, with a search field and
 * pull-to-refresh. onCreate wires the RecyclerView to a CurationListAdapter, attaches the search
 * and refresh listeners, shows the centre progress bar and makes the first fetchData call.
 * fetchData loads the full list and searchData a query-filtered one. Both empty mList and the
 * adapter, start a ConciergeAPI request, and on success rebuild both from the "concierge_services"
 * array before choosing the list or an empty view. Success and error both end in
 * stopAllProgressIndicator, which stops every loading indicator.
 */
package com.renronix.screens.home.concierge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.CurationListAdapter
import com.renronix.models.Concierge
import com.renronix.networking.ConciergeAPI
import com.renronix.screens.me.BookingActivity
import com.renronix.utils.SearchUtils
import kotlinx.android.synthetic.main.activity_concierge.*
import org.json.JSONObject
import timber.log.Timber

class ConciergeActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         * Starts this screen from any activity with no extras, so the screen needs no passed-in
         * state.
         */
        fun open(activity: Activity) {
            val intent = Intent(activity, ConciergeActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * Holds the same items as the adapter; only its size is read, to choose between the list and
     * the "No concierge" view.
     */
    private var mList: ArrayList<Concierge>? = ArrayList()
    private var mAdapter:CurationListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_concierge)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        title = resources.getString(R.string.travel_help_text)

        mAdapter = CurationListAdapter(this)
        mAdapter!!.removeFilterViewModel()

        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = mAdapter
        swipeRefreshLayout.setOnRefreshListener(this)

        // Re-run the search when the field gains focus with text in it; reload everything when it is empty
        searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            // Losing focus with text in the field does nothing; an empty field reloads the full
            // list whether focus is gained or lost.
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (searchView.query.toString().isNotEmpty()) {
                    if (hasFocus) {
                        // The query is sent with its first letter uppercased, so "spa" is searched
                        // as "Spa".
                        searchData(searchView.query.toString().capitalize())
                    }
                } else {
                    fetchData()
                }
            }
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Saves the keyword through SearchUtils before searching; returning true marks the
            // submit as handled, so the SearchView takes no default action of its own.
            override fun onQueryTextSubmit(query: String): Boolean {
                Timber.d("onQueryTextSubmit %s", query)
                if (query.isBlank()) {
                    fetchData()
                }
                SearchUtils.saveSearchKeyword(query)
                searchData(searchView.query.toString().capitalize())
                return true
            }

            // Starts a request on every keystroke; when responses overlap, each one clears and
            // refills the list, so the last response to arrive decides what is shown. Returning
            // false leaves the SearchView's default handling in place.
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isBlank()) {
                    fetchData()
                } else {
                    searchData(searchView.query.toString().capitalize())
                }
                return false
            }
        })

        // showProgressBar(true) is called only here, so later searches and refreshes run without
        // the centre spinner.
        showProgressBar(true)
        fetchData()
    }

    /**
     * Clears the list and adapter at once so stale rows vanish before the request returns; the
     * empty views keep their state until a response arrives.
     */
    private fun searchData(query: String) {
        mList!!.clear()
        mAdapter?.removeConcierge()

        ConciergeAPI.Show(query, Response.Listener<JSONObject> { response ->

            val array = response.optJSONArray("concierge_services")
            if (array != null) {
                // Cleared again because another request may have filled the list since this one
                // was started.
                mList!!.clear()
                mAdapter?.removeConcierge()
                val listCount = array.length()
                for (i in 0 until listCount) {
                    val conciergeObject = array.optJSONObject(i)
                    val concierge = Concierge(conciergeObject)
                    mList!!.add(concierge)
                    mAdapter?.addConcierge(concierge)
                    mAdapter?.notifyDataSetChanged()
                }

                if (mList!!.size > 0) {
                    hideAllEmptyView()
                } else {
                    showEmptyView()
                }
            }
            // If the response has no array, the list stays empty and the empty views keep their
            // previous state; only the indicators are stopped.
            stopAllProgressIndicator()

        }, Response.ErrorListener {
            // A failed request leaves the list empty and shows the error view instead of the "No
            // concierge" message.
            showEmptyErrorView()
            stopAllProgressIndicator()
        }).start()
    }

    /**
     * Same flow as searchData but without a query; used on start, on swipe refresh and whenever
     * the search text is cleared.
     */
    private fun fetchData() {
        mList!!.clear()
        mAdapter?.removeConcierge()

        ConciergeAPI.Show(Response.Listener<JSONObject> { response ->

            val array = response.optJSONArray("concierge_services")
            if (array != null) {
                mList!!.clear()
                mAdapter?.removeConcierge()
                val listCount = array.length()
                for (i in 0 until listCount) {
                    val conciergeObject = array.optJSONObject(i)
                    val concierge = Concierge(conciergeObject)
                    mList!!.add(concierge)
                    mAdapter?.addConcierge(concierge)
                    mAdapter?.notifyDataSetChanged()
                }

                if (mList!!.size > 0) {
                    hideAllEmptyView()
                } else {
                    showEmptyView()
                }
            }
            stopAllProgressIndicator()

        }, Response.ErrorListener {
            showEmptyErrorView()
            stopAllProgressIndicator()

        }).start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_order, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_order -> {
                // Opens the booking screen, passing true to BookingActivity.open.
                BookingActivity.open(this, true)
                true
            }
            android.R.id.home -> {
                // The up arrow closes this screen rather than navigating to a parent.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showProgressBar(show: Boolean) {
        if(progressBarCenter != null) {
            progressBarCenter.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Shows the "No concierge" message and hides the error view, so at most one of the two empty
     * views is visible.
     */
    private fun showEmptyView() {
        if(mEmptyLayout != null) {
            mEmptyLayout.visibility = View.VISIBLE
            mEmptyTextView.text = "No concierge"
        }
        if(mEmptyErrorView != null) {
            mEmptyErrorView.visibility = View.GONE
        }
    }

    private fun showEmptyErrorView() {
        if(mEmptyErrorView != null) {
            mEmptyErrorView.visibility = View.VISIBLE
        }
        if(mEmptyLayout != null) {
            mEmptyLayout.visibility = View.GONE
        }
    }

    private fun hideAllEmptyView() {
        if(mEmptyErrorView != null) {
            mEmptyErrorView.visibility = View.GONE
        }
        if(mEmptyLayout != null) {
            mEmptyLayout.visibility = View.GONE
        }
    }

    /**
     * Runs at the end of every request, success or failure, stopping the swipe spinner and the
     * centre bar and calling the adapter's hideSpinnerViewModel.
     */
    private fun stopAllProgressIndicator() {
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.isRefreshing = false
        }
        showProgressBar(false)

        // The adapter is assigned in onCreate before any request starts, so the non-null assertion
        // holds here.
        mAdapter!!.hideSpinnerViewModel()
    }

    /**
     * Pull-to-refresh reloads the full list even when the search field holds a query.
     */
    override fun onRefresh() {
        fetchData()
    }

}
