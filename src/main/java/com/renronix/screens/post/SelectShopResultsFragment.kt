/*
 * Shows shop search results for a keyword in a list, where the user can pick a shop or go on to
 * add a new place. newInstance puts the keyword and coordinate into the arguments, and
 * setArguments copies them into fields. onViewCreated binds an adapter to the shared mShops list,
 * shows a spinner and requests page 1. The response listener fills mShops, refreshes the adapter,
 * toggles the empty text and attaches an "add new" footer. Tapping a row passes its shop to the
 * host SelectShopActivity through didSelectShop.
 */
package com.renronix.screens.post

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.android.volley.Response
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.Shop
import com.renronix.networking.ShopAPI
import com.renronix.screens.AddNewPlaceActivity
import com.renronix.utils.SearchType
import com.renronix.widgets.BaseFragment
import org.json.JSONObject
import timber.log.Timber

class SelectShopResultsFragment : BaseFragment() {
    private var mAdapter: ShopAdapter? = null
    /**
     * The adapter wraps this same list, so changes made here appear after notifyDataSetChanged.
     */
    private var mShops:ArrayList<Shop> = ArrayList<Shop>()
    private var mAddNewRestaurantView:View? = null
    /**
     * Set in onViewCreated; reading it earlier throws, and the cast fails if the host is another
     * activity.
     */
    lateinit var parentActivity:SelectShopActivity
    private var mKeyword: String = ""
    private var mUserCoordinate: String = ""


    /**
     * Assigning arguments in newInstance runs this override, and missing keys become empty
     * strings.
     */
    override fun setArguments(bundle: Bundle) {
        super.setArguments(bundle)
        mKeyword = bundle.getString("keyword", "")
        mUserCoordinate = bundle.getString("userCoordinate", "")
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_shop_results, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        parentActivity = activity as SelectShopActivity

        updateActionBarTitle(mKeyword)

        Timber.d("Start fragment %s, %s", mKeyword, mUserCoordinate)

        val emptyView = requireView().findViewById(R.id.mEmptyTextView) as TextView
        emptyView.text = "No results for \" $mKeyword \""

        mAdapter = ShopAdapter(requireActivity(), mShops)
        // The footer is inflated once here but added to the list only after a response arrives.
        mAddNewRestaurantView = requireActivity().layoutInflater.inflate(
            R.layout.item_add_new, null)

        val listView = requireView().findViewById(R.id.listView) as ListView
        listView.adapter = mAdapter

        requireView().findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.VISIBLE

        // Pages start at 1, and page 1 clears the list before filling it.
        fetchShopAtPage(1)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Restores the default title that onViewCreated replaced with the keyword.
        updateActionBarTitle("Select Restaurant")
    }

    private fun fetchShopAtPage(page: Int) {

        val req = ShopAPI.ShopSearchInCountry(mKeyword, page,
            Response.Listener<JSONObject>() { response ->
                Timber.d("Response %s", response)
                // If the view was destroyed before the response arrived, UI work is skipped,
                // because requireView would throw.
                if (view == null) return@Listener
                val results = response.optJSONArray("shops")
                // Page 1 replaces earlier results; any later page appends to them.
                if(page ==1){mShops.clear()}
                for (i in 0 until results.length()) {
                    val jsonObject = results.optJSONObject(i)
                    val shop = Shop(jsonObject)
                    mShops.add(shop)
                }
                mAdapter?.notifyDataSetChanged()

                requireView().findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE

                val emptyView = requireView().findViewById(R.id.mEmptyTextView) as TextView
                emptyView.visibility = if(mShops.isEmpty()) View.VISIBLE else View.GONE

                val listView = requireView().findViewById(R.id.listView) as ListView
                listView.addFooterView(mAddNewRestaurantView)

                mAddNewRestaurantView?.setOnClickListener(View.OnClickListener()
                {
                    // Opens the add-place screen for shops, then finishes the host so the
                    // selection screen closes.
                    AddNewPlaceActivity.openActivity(requireActivity(), SearchType.SHOP.type)
                    requireActivity().finish()
                })

            }, Response.ErrorListener { error ->
                Timber.d("Error %s", error.message)
                if (view == null) return@ErrorListener

                requireView().findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
                val emptyView = requireView().findViewById(R.id.mEmptyTextView) as TextView
                // On error both the spinner and the empty text are hidden, and the list keeps
                // whatever it already held.
                emptyView.visibility =  View.GONE

            })
        // Nothing is sent until start is called.
        req.start()
    }



    inner class ShopAdapter( context: Context ,
        shops:java.util.ArrayList<Shop>):ArrayAdapter<Shop>(context, 0, shops) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Get the data item for this position
            val item = getItem(position)
            // Check if an existing view is being reused, otherwise inflate the view
            val vh: ViewHolder
            val view: View

            // A recycled row reuses the ViewHolder stored in its tag, which avoids repeated
            // findViewById calls.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.section_shop, parent, false)
                vh = ViewHolder(view)
                view.tag = vh
            } else {
                view = convertView
                vh = view.tag as ViewHolder
            }
            // Populate the data into the template view using the data object
            vh.nameTextView.text = item!!.name
            // The image is loaded only when a cover URL is present.
            item.coverPhotoUrl?.let { vh.shopImageView.setImageURI(Uri.parse(it)) }

            vh.addressTextView.text = item.formattedAddress

            // The listener is set again on each bind, so a recycled row reports the shop at its
            // current position.
            view.setOnClickListener(View.OnClickListener {
                // user select shop
                parentActivity.didSelectShop(item)
            })

            return view
        }

        /**
         * Caches the row's three child views.
         */
        inner class ViewHolder(v: View) {
            val shopImageView: SimpleDraweeView = v.findViewById(R.id.shopImageView)
            val nameTextView: TextView = v.findViewById(R.id.shopNameTextView)
            val addressTextView: TextView = v.findViewById(R.id.shopAddressTextView)
        }
    }

    companion object {
        /**
         * The bundle keys here must match those read in setArguments.
         */
        fun newInstance(keyword:String, userCoordinate:String) = SelectShopResultsFragment().apply {
                arguments = Bundle().apply {
                    putString("keyword", keyword)
                    putString("userCoordinate", userCoordinate)
                }
            }
    }
}
