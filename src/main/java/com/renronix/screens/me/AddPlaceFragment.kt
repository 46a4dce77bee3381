/*
 * Lets the user choose how to add a place of the type given to newInstance, either through
 * Foursquare or with a manual form. The type string travels in the arguments bundle, and
 * setArguments copies it into typeString. That value then chooses the toolbar title, whether the
 * Foursquare option shows and which form fragment is pushed. A chosen fragment replaces the
 * container contents and goes on the back stack, so back navigation pops it first and finishes the
 * activity only when the stack is empty.
 */
package com.renronix.screens.me

import android.app.Fragment
import android.app.FragmentTransaction
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.renronix.R
import com.renronix.utils.SearchType

class AddPlaceFragment : Fragment() {

    private var foursquareSubmissionFragment: FoursquareSubmissionFragment? = null

    /**
     * SHOP holds only until setArguments runs. A bundle without the key sets this to an empty
     * string, which matches no type, so no title is set and the manual option does nothing.
     */
    private var typeString = SearchType.SHOP.type

    override fun setArguments(args: Bundle) {
        super.setArguments(args)
        typeString = args.getString(TAG_SEARCH_TYPE, "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_place, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (typeString == SearchType.SHOP.type) {
            view.findViewById<Toolbar>(R.id.toolbar).title = "Add New Restaurant"
        } else if (typeString == SearchType.MOSQUE.type) {
            view.findViewById<Toolbar>(R.id.toolbar).title = "Add New Mosque"
            // Mosques hide the Foursquare option, leaving only manual entry.
            view.findViewById<LinearLayout>(R.id.foursquareLayout).visibility = View.GONE
        } else if (typeString == SearchType.HOTEL.type) {
            view.findViewById<Toolbar>(R.id.toolbar).title = "Add New Accommodation"
        } else if (typeString == SearchType.MARKET.type) {
            view.findViewById<Toolbar>(R.id.toolbar).title = "Add New Store"
        }
        view.findViewById<Toolbar>(R.id.toolbar).navigationIcon = ContextCompat.getDrawable(activity, R.drawable.ic_action_back)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        pushOnClick()
    }

    /**
     * Relies on the fragment's view, which is set once onCreateView returns, so this is called
     * from onViewCreated.
     */
    private fun pushOnClick() {
        view.findViewById<LinearLayout>(R.id.foursquareLayout).setOnClickListener { pushAddShopFoursquare() }
        view.findViewById<LinearLayout>(R.id.manuallyLayout).setOnClickListener { pushAddShopManually() }
    }

    /**
     * Pops the last pushed form if there is one. Otherwise it closes the whole activity.
     */
    fun onBackPressed() {
        val fragmentManager = fragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            activity.finish()
        }
    }

    private fun pushAddShopFoursquare() {
        // Builds a new fragment on each tap, passing the same type string.
        foursquareSubmissionFragment = FoursquareSubmissionFragment.newInstance(typeString)
        if (foursquareSubmissionFragment != null) {
            switchFragment(foursquareSubmissionFragment!!)
        }
    }

    private fun pushAddShopManually() {
        if (typeString == SearchType.SHOP.type) {
            switchFragment(AddShopFragment())
        } else if (typeString == SearchType.MOSQUE.type) {
            switchFragment(AddMosqueFragment())
        } else if (typeString == SearchType.MARKET.type) {
            switchFragment(AddMarketFragment())
        } else if (typeString == SearchType.HOTEL.type) {
            switchFragment(AddHotelFragment())
        }
    }

    private fun switchFragment(fragment: Fragment) {
        if (fragment.isAdded) {
            return
        }
        val ft = fragmentManager.beginTransaction()
        // addToBackStack records the replacement, so popBackStack in onBackPressed brings this
        // chooser back.
        ft.replace(R.id.fragment_container, fragment, fragment.tag).addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
    }

    companion object {
        private const val TAG_SEARCH_TYPE = "search_type"

        /**
         * Assigning arguments goes through the overridden setArguments, so typeString is set as
         * soon as the fragment is built.
         */
        fun newInstance(type: String): AddPlaceFragment {
            val addPlaceFragment = AddPlaceFragment()
            val fragmentBundle = Bundle()
            fragmentBundle.putString(TAG_SEARCH_TYPE, type)
            addPlaceFragment.arguments = fragmentBundle
            return addPlaceFragment
        }
    }
}
