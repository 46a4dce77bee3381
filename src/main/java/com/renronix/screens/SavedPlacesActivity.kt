/*
 * Shows saved places in four tabs, one SavedPlacesFragment per place type, using a ViewPager tied
 * to a TabLayout. A menu item opens a map of all stored places. The activity is registered with
 * EventBus from onCreate until onDestroy. A PlaceSavedOffline event only sets shouldReload, and
 * the next onResume rebuilds the pager so each tab reads stored places again.
 */
package com.renronix.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.renronix.R
import com.renronix.adapters.CommonPagerAdapter
import com.renronix.events.AppEvents
import com.renronix.screens.me.PlacesClusteringMapActivity
import com.renronix.utils.RealmUtils
import com.renronix.utils.Utils

import kotlinx.android.synthetic.main.activity_saved_places.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SavedPlacesActivity : AppCompatActivity() {

    private var shouldReload = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_places)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = "Bookmarks"
        }

        // Four pages with a limit of 3 keep every tab's fragment alive, so switching tabs does not
        // rebuild them.
        viewPager.offscreenPageLimit = 3
        setupViewPager(viewPager, tabLayout)
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()

        if (shouldReload) {
            reloadData()
            shouldReload = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_map, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This is the platform fragment manager, which matches SavedPlacesFragment's use of
        // android.app.Fragment.
        val fragmentManager = fragmentManager
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                if (fragmentManager.backStackEntryCount == 0) {
                    finish()
                } else {
                    fragmentManager.popBackStack()
                }
                return true
            }

            R.id.item_map -> {
                val places = RealmUtils.getAllPlaces()
                // The toast is shown only for a null result. Any list that is returned is passed
                // to the map screen.
                if (places == null) {
                    Utils.showToastWithStatus("No bookmarks to show")
                } else {
                    PlacesClusteringMapActivity.open(this, places)
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun setupViewPager(viewPager: ViewPager, tabLayout: TabLayout) {
        val adapter = CommonPagerAdapter(fragmentManager)
        // The first argument is the type each fragment uses to look up stored places. The second
        // is the tab title.
        adapter.addFragment(SavedPlacesFragment.newInstance("Restaurant"), "Restaurants")
        adapter.addFragment(SavedPlacesFragment.newInstance("Mosque"), "Mosques")
        adapter.addFragment(SavedPlacesFragment.newInstance("Hotel"), "Accomodations")
        adapter.addFragment(SavedPlacesFragment.newInstance("Supermarket"), "Stores")

        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
    }

    private fun reloadData() {
        // Creates a new adapter and new fragments, so every tab runs its stored-place query again.
        setupViewPager(viewPager, tabLayout)
    }

    /**
     * Under EventBus's default thread mode this runs on the posting thread, whatever its name. It
     * only marks a reload, which is deferred to onResume.
     */
    @Subscribe
    fun onEventMainThread(event: AppEvents.PlaceSavedOffline) {
        shouldReload = true
    }

    companion object {

        fun open(context: Context) {
            val intent = Intent(context, SavedPlacesActivity::class.java)
            context.startActivity(intent)
        }
    }
}
