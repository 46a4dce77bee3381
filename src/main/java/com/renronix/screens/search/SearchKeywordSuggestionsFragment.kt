/*
 * Fetches keyword suggestions for the text being typed and shows them as a list that starts a
 * search on tap. The search type comes from the fragment arguments set in newInstance, and
 * fetchDataController uses it to choose between the shop and the mosque suggestion API. Each
 * response replaces the contents of mSuggestions, which the adapter from onViewCreated displays
 * after notifyDataSetChanged. Tapping a suggestion stores it as a timestamped Recent in Realm,
 * saves it through SearchUtils and opens SearchResultsActivity with the same type.
 */
package com.renronix.screens.search

import android.app.Fragment
import android.database.MatrixCursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import com.android.volley.Response
import com.renronix.R
import com.renronix.listeners.SearchKeywordSuggestionsListener
import com.renronix.models.Recent
import com.renronix.networking.MosqueAPI
import com.renronix.networking.ShopAPI
import com.renronix.utils.RealmUtils
import com.renronix.utils.SearchType
import com.renronix.utils.SearchUtils
import com.renronix.utils.Utils

import java.sql.Timestamp

import org.json.JSONObject

import timber.log.Timber

class SearchKeywordSuggestionsFragment : Fragment() {

    private var listener: SearchKeywordSuggestionsListener? = null
    private var mAdapter: ArrayAdapter<String>? = null
    private var mListView: ListView? = null
    private var typeString: String? = null
    private var mSuggestions = ArrayList<String>()

    /**
     * Overridden so the search type is cached whenever arguments are attached, including the
     * assignment in newInstance; typeString stays null if no type was stored.
     */
    override fun setArguments(args: Bundle) {
        super.setArguments(args)
        typeString = args.getString(TAG_SEARCH_TYPE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.keyword_suggestion_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val listView = view?.findViewById<ListView>(R.id.list_item) as ListView
        this.mListView = listView
        // mSuggestions is passed in directly, so the network callbacks update the shown rows by
        // editing this list and then notifying the adapter.
        mAdapter = ArrayAdapter(this.activity, android.R.layout.simple_list_item_1, android.R.id.text1, mSuggestions)
        mListView?.adapter = mAdapter
        mListView?.setOnScrollListener(object: AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
                if (scrollState > AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    Utils.hideKeyboard(activity)
                }
            }

            override fun onScroll(absListView: AbsListView, p1: Int, p2: Int, p3: Int) {

            }
        })
        mListView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, pos: Int, l: Long) {
                val keyword = mListView!!.getItemAtPosition(pos) as String
                Timber.d(keyword)
                listener?.didSelectKeyword(keyword)
                val time = Timestamp(System.currentTimeMillis())
                // One timestamp string feeds both the Recent model and the extra arguments, so the
                // two values match; RecentSearchFragment later lists these stored entries.
                RealmUtils.saveRecent(Recent(keyword, time.toString()), keyword, time.toString())
                SearchUtils.saveSearchKeyword(keyword)
                SearchResultsActivity.openActivity(activity, keyword, typeString)
            }
        }
    }

    fun setListener(listener: SearchKeywordSuggestionsListener) {
        this.listener = listener
    }

    /**
     * If this runs before onViewCreated, mAdapter is still null and no refresh happens, but
     * mSuggestions is still filled and shows once the adapter is built over it.
     */
    fun updateSearchQuery(query: String) {
        fetchDataController(query)
    }

    fun removeAllData() {
        mSuggestions.clear()
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * A type other than shop or mosque, including null, sends no request and leaves the current
     * suggestions unchanged.
     */
    private fun fetchDataController(query: String) {
        if (typeString == SearchType.SHOP.type) {
            fetchShopSuggestedKeyword(query)
        } else if (typeString == SearchType.MOSQUE.type) {
            fetchMosqueSuggestedKeyword(query)
        }
    }

    private fun fetchShopSuggestedKeyword(query: String) {
        ShopAPI.ShopSuggestion(query, Response.Listener<JSONObject> { response ->
            Timber.d("Response %s", response)
            // A missing or non-array "array" field gives null, so the list ends up empty instead
            // of keeping old suggestions; an array of length 0 gives the empty range 0..-1 and
            // adds no rows.
            val jsonArray = response.optJSONArray("array")
            mSuggestions.clear()
            if (jsonArray != null) {
                for (i in 0..jsonArray.length() - 1) {
                    mSuggestions.add(jsonArray.optString(i))
                }
            }
            val c = MatrixCursor(arrayOf("_id", "id"))
            for (i in 0..mSuggestions.size - 1) {
                c.addRow(arrayOf(i, mSuggestions[i]))
            }
            mAdapter?.notifyDataSetChanged()
        }, Response.ErrorListener { error ->
            Timber.e(error, "Shop suggestion request failed")
            // On failure the list is cleared, so suggestions for an earlier query do not stay on
            // screen.
            removeAllData()
        }).start()
    }

    private fun fetchMosqueSuggestedKeyword(query: String) {
        MosqueAPI.MosqueSuggestion(query, Response.Listener<JSONObject> { response ->
            Timber.d("Response %s", response)
            // Parsed the same way as the shop response: the previous suggestions are replaced as a
            // whole by the strings in "array".
            val jsonArray = response.optJSONArray("array")
            mSuggestions.clear()
            if (jsonArray != null) {
                for (i in 0..jsonArray.length() - 1) {
                    mSuggestions.add(jsonArray.optString(i))
                }
            }
            val c = MatrixCursor(arrayOf("_id", "id"))
            for (i in 0..mSuggestions.size - 1) {
                c.addRow(arrayOf(i, mSuggestions[i]))
            }
            mAdapter?.notifyDataSetChanged()
        }, Response.ErrorListener { error ->
            Timber.e(error, "Mosque suggestion request failed")
            removeAllData()
        }).start()
    }

    companion object {
        private const val TAG_SEARCH_TYPE = "search_type"

        fun newInstance(type: String): SearchKeywordSuggestionsFragment {
            val myFragment = SearchKeywordSuggestionsFragment()
            val args = Bundle()
            args.putString(TAG_SEARCH_TYPE, type)
            myFragment.arguments = args
            return myFragment
        }
    }
}
