/*
 * Opens a screen for adding a place of one type, taken from the "search_type" extra that
 * openActivity sets. onCreate maps that type to an AddPlaceFragment, except for a shop when the
 * selected country code is "JP", where AddShopFragment is shown instead. switchFragment then
 * places the chosen fragment in the fragment container. Back presses pop the fragment back stack
 * before leaving the screen.
 */
package com.renronix.screens

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle

import com.renronix.R
import com.renronix.screens.me.AddPlaceFragment
import com.renronix.screens.me.AddShopFragment
import com.renronix.utils.SearchType
import com.renronix.utils.UserSettings
import com.renronix.widgets.BaseFragmentActivity

class AddNewPlaceActivity : BaseFragmentActivity() {
    private var typeString: String? = null

    private var addPlaceFragment: AddPlaceFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        typeString = intent.getStringExtra("search_type")
        // Without the extra there is no type to add, so the activity closes before any fragment is
        // built.
        if (typeString == null) {
            finish()
            return
        }

        // Only the shop, mosque, hotel and market types build a fragment; any other string leaves
        // addPlaceFragment null, and switchFragment then shows nothing.
        if (typeString == SearchType.SHOP.type) {
            addPlaceFragment = AddPlaceFragment.newInstance(SearchType.SHOP.type)
        } else if (typeString == SearchType.MOSQUE.type) {
            addPlaceFragment = AddPlaceFragment.newInstance(SearchType.MOSQUE.type)
        } else if (typeString == SearchType.HOTEL.type) {
            addPlaceFragment = AddPlaceFragment.newInstance(SearchType.HOTEL.type)
        } else if (typeString == SearchType.MARKET.type) {
            addPlaceFragment = AddPlaceFragment.newInstance(SearchType.MARKET.type)
        }

        // For example, country "JP" with a shop shows AddShopFragment, while "JP" with a mosque
        // shows the AddPlaceFragment built above.
        if (UserSettings.getSelectedCountryCode() == "JP" && typeString == SearchType.SHOP.type) {
            switchFragment(AddShopFragment())
        } else {
            switchFragment(addPlaceFragment)
        }
    }

    /**
     * Ignores a null fragment, one already added, or a finishing activity; otherwise it replaces
     * the container's content without adding the change to the back stack.
     */
    private fun switchFragment(fragment: Fragment?) {
        if (fragment == null) {
            return
        }

        if (fragment.isAdded) {
            return
        }
        if (!isFinishing) {
            val fragmentManager = fragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.fragment_container, fragment)
            transaction.commit()
        }
    }

    /**
     * Returns a new shop-type AddPlaceFragment and stores a second shop-type instance in
     * addPlaceFragment.
     */
    override fun createFragment(): Fragment {
        addPlaceFragment = AddPlaceFragment.newInstance(SearchType.SHOP.type)
        return AddPlaceFragment.newInstance(SearchType.SHOP.type)
    }

    override fun onBackPressed() {
        val fragmentManager = fragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * The type is stored under "search_type", the key onCreate reads.
         */
        fun openActivity(activity: Activity, type: String) {
            val intent = Intent(activity, AddNewPlaceActivity::class.java)
            intent.putExtra("search_type", type)
            activity.startActivity(intent)
        }
    }
}
