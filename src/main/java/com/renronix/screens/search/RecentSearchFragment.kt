/*
 * Shows the user's stored search keywords as a tappable list and turns a tap into a shop search.
 * onViewCreated builds an adapter over mRecents, wires scroll and click handlers on the list view,
 * then fills mRecents from RealmUtils. Later changes to mRecents reach the screen only through
 * notifyDataSetChanged on that same adapter. A host can register a SearchRecentListener to hear
 * about taps, and removeAllData empties the list in place.
 */
package com.renronix.screens.search

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import com.renronix.R
import com.renronix.listeners.SearchRecentListener
import com.renronix.utils.RealmUtils
import com.renronix.utils.SearchType
import com.renronix.utils.SearchUtils
import com.renronix.utils.Utils

import timber.log.Timber

class RecentSearchFragment : Fragment() {
    private var listener: SearchRecentListener? = null
    private var mAdapter: ArrayAdapter<String>? = null
    private val mRecents = ArrayList<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recent_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter wraps mRecents itself, not a copy, so fetchRecentSearch and removeAllData
        // change what is shown by editing this list.
        mAdapter = ArrayAdapter(activity, R.layout.item_recent, R.id.text_title, mRecents)
        getView().findViewById<ListView?>(R.id.mListView)?.adapter = mAdapter
        getView().findViewById<ListView?>(R.id.mListView)?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
                // Any state above idle is a touch scroll or a fling, so the keyboard is hidden as
                // soon as the user starts dragging the list.
                if (scrollState > AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    Utils.hideKeyboard(activity)
                }
            }

            override fun onScroll(absListView: AbsListView, x: Int, y: Int, z: Int) {

            }
        })
        getView().findViewById<ListView?>(R.id.mListView)?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, pos: Int, l: Long) {
                val keyword = getView().findViewById<ListView>(R.id.mListView).getItemAtPosition(pos) as String
                Timber.d(keyword)
                listener?.didSelectKeyword(keyword)
                // A tapped recent keyword is always searched with the shop type, whatever search
                // type the rest of the screen uses.
                SearchUtils.saveSearchKeyword(keyword)
                SearchResultsActivity.openActivity(activity, keyword, SearchType.SHOP.type)
            }
        })
        fetchRecentSearch()
    }

    fun setListener(listener: SearchRecentListener) {
        this.listener = listener
    }

    fun removeAllData() {
        mRecents.clear()
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * After the reversal only the first ten entries are added; the counter keeps rising past ten
     * but adds nothing more, and a null list from RealmUtils leaves mRecents empty.
     */
    private fun fetchRecentSearch() {
        mRecents.clear()
        val list = RealmUtils.getRecentText()
        // Newest first, at most 10 entries
        list?.reverse()
        var count = 0
        list?.forEach { recent ->
            if (count < 10) {
                mRecents.add(recent.text)
            }
            count++
        }
        mAdapter?.notifyDataSetChanged()
    }

    companion object {
        fun newInstance(): RecentSearchFragment {
            return RecentSearchFragment()
        }
    }
}
