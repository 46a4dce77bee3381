/*
 * Shows the recently viewed shops, mosques or users for one search type, with a button that opens
 * the full search results for that type. The type is stored in the argument bundle by newInstance
 * and read back in setArguments. onViewCreated binds the shared mObjects list to a
 * GeneralListAdapter and fills it. onResume refills the list from the matching utility and tells
 * the adapter to redraw. Follow taps come back from the adapter through
 * didPushFollowButtonAtIndex, which flips the follow state of a User row.
 */
package com.renronix.screens.search

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.renronix.R
import com.renronix.adapters.GeneralListAdapter
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.LocationUtils
import com.renronix.utils.MosqueUtils
import com.renronix.utils.SearchType
import com.renronix.utils.SearchUtils
import com.renronix.utils.ShopUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.UserUtils
import com.renronix.utils.Utils

class SearchResultsSuggestionFragment : Fragment(), GeneralListAdapter.GeneralListAdapterListener {
    
    private var mAdapter: GeneralListAdapter? = null
    /**
     * The adapter holds this same list, so the loaders clear and refill it in place instead of
     * replacing it; the adapter shows the new rows once notifyDataSetChanged is called.
     */
    private val mObjects = ArrayList<Any>()
    /**
     * Stays at the shop type if no arguments are set. A value that matches none of the three types
     * loads nothing and leaves the browse button visible.
     */
    private var typeString = SearchType.SHOP.type
    
    override fun setArguments(args: Bundle) {
        super.setArguments(args)
        // Assigning arguments in newInstance runs this override, so typeString is set before
        // onViewCreated reads it.
        typeString = args.getString(TAG_SEARCH_TYPE)
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_results_suggestions, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        mAdapter = GeneralListAdapter(activity as Context, mObjects, this)
        view.findViewById<ListView>(R.id.mListView).adapter = mAdapter
        
        view.findViewById<ListView>(R.id.mListView).setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
                // Any state above idle, whether a touch scroll or a fling, hides the keyboard as
                // soon as the list starts moving.
                if (scrollState > AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    Utils.hideKeyboard(activity)
                }
            }
            
            override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            
            }
        })
        
        // Called here, after the view exists, because updateButtonTitle finds the button through
        // the fragment's view.
        updateButtonTitle()
        
        // Loading recently viewed items for the search type
        
        if (typeString == SearchType.SHOP.type) {
            getRecentShops()
        } else if (typeString == SearchType.MOSQUE.type) {
            getRecentMosque()
        } else if (typeString == SearchType.USER.type) {
            // Hiding the browse all button
            val button = view.findViewById<Button>(R.id.mButton)
            button?.visibility = View.GONE
            
            getRecentUsers()
        }
        
        // Browse all button
        view.findViewById<Button>(R.id.mButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // An empty query with the current type opens the results for every item of that
                // type.
                SearchResultsActivity.openActivity(activity as Context, "", typeString)
            }
        })
    }
    
    override fun onResume() {
        super.onResume()
        // Reloads on every resume so the list matches what the utility returns now. On first
        // display, onViewCreated and onResume both load, and the clear at the start of each loader
        // keeps that from duplicating rows.
        when (typeString) {
            SearchType.SHOP.type -> getRecentShops()
            SearchType.MOSQUE.type -> getRecentMosque()
            SearchType.USER.type -> getRecentUsers()
        }
        
        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
    }
    

    fun updateButtonTitle() {
        if (view.findViewById<Button>(R.id.mButton) != null) {
            // For typeString "shop", a current-location search gives "Browse all shops nearby",
            // and the method returns without reaching the other cases.
            if (SearchUtils.getSearchLocationName() == "Current location") {
                view?.findViewById<Button>(R.id.mButton)?.text = "Browse all ${typeString}s nearby"
                return
            }
            
            val searchLocationCoordinate = SearchUtils.getSearchLocationCoordinate()
            // Without coordinates the country name is used. With coordinates it falls back from
            // city to state to country, where "none" marks an unset city or state.
            if (searchLocationCoordinate.isEmpty()) {
                //If App does not have location information, use the selected country name
                view?.findViewById<Button>(R.id.mButton)?.text = "All $typeString" + "s in " + LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())
            } else if (UserSettings.getSelectedCity() != "none") {
                view?.findViewById<Button>(R.id.mButton)?.text = "All $typeString" + "s near " + UserSettings.getSelectedCity()
            } else if (UserSettings.getSelectedCity() == "none") {
                if (UserSettings.getSelectedState() != "none") {
                    view?.findViewById<Button>(R.id.mButton)?.text = "All $typeString" + "s near "+ UserSettings.getSelectedState()
                } else if (UserSettings.getSelectedCity() == "none") {
                    view?.findViewById<Button>(R.id.mButton)?.text = "All $typeString" + "s near "+ LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode())
                }
            }
            
        }
    }

    private fun getRecentShops() {
        // Clearing first means repeated calls replace the rows instead of appending to them.
        mObjects.clear()
        val recentShops = ShopUtils.getRecentShops()
        if (recentShops != null) {
            for (i in recentShops.indices) {
                val shop = recentShops[i]
                mObjects.add(shop)
            }
            // The title is shown for any non-null result, even an empty one; only the user loader
            // also hides it when the list is empty.
            view?.findViewById<TextView>(R.id.listViewTitle)!!.visibility = View.VISIBLE
        } else {
            view?.findViewById<TextView>(R.id.listViewTitle)!!.visibility = View.GONE
        }
    }

    private fun getRecentMosque() {
        mObjects.clear()
        val recentMosques = MosqueUtils.getRecentMosques()
        if (recentMosques != null) {
            for (i in recentMosques.indices) {
                val mosque = recentMosques[i]
                mObjects.add(mosque)
            }
            view?.findViewById<TextView>(R.id.listViewTitle)!!.visibility = View.VISIBLE
        } else {
            view?.findViewById<TextView>(R.id.listViewTitle)!!.visibility = View.GONE
        }
    }

    private fun getRecentUsers() {
        mObjects.clear()
        val recentUsers = UserUtils.getRecentUsers()
        if (recentUsers != null) {
            for (i in recentUsers.indices) {
                val user = recentUsers[i]
                mObjects.add(user)
            }
            view?.findViewById<TextView>(R.id.listViewTitle)!!.visibility = View.VISIBLE
            // An empty user list hides the title again right after the line above showed it.
            if (recentUsers.size == 0) {
                view?.findViewById<TextView>(R.id.listViewTitle)!!.visibility = View.GONE
            }
            
        } else {
            view?.findViewById<TextView>(R.id.listViewTitle)!!.visibility = View.GONE
        }
    }
    
    // Implementing GeneralListAdapterListener
    override fun didPushFollowButtonAtIndex(index: Int) {
        // The index is the row position in mObjects as reported by the adapter.
        var obj: Any = mObjects[index]

        // Only User rows react; taps on any other kind of row do nothing.
        if (obj is User){
            var user = obj
            if (user.isFollowing) {
                UserAPI.Unfollow(user).start()
                // The local flag changes as soon as the request is started, without waiting for
                // its result, so the row can redraw at once.
                user.isFollowing = false
                AnalyticsUtils.logUserUnfollowed(user, "Recently Viewed")
            } else {
                UserAPI.Follow(user).start()
                user.isFollowing = true
                AnalyticsUtils.logUserFollowed(user, "Recently Viewed")
            }
            if (mAdapter != null) {
                // Redraws so the follow button reflects the flipped isFollowing value.
                mAdapter!!.notifyDataSetChanged()
            }
        }
    }
    
    companion object {
        
        /**
         * The same key is used to write the type in newInstance and to read it in setArguments.
         */
        private val TAG_SEARCH_TYPE = "search_type"
        
        fun newInstance(type: String): SearchResultsSuggestionFragment {
            val fragment = SearchResultsSuggestionFragment()
            val args = Bundle()
            args.putString(TAG_SEARCH_TYPE, type)
            fragment.arguments = args
            return fragment
        }
    }
}
