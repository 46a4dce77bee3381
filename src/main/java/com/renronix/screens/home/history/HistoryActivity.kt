/*
 * Hosts two tabs of HistoryResultFragment, one of type ALL and one of type BOOKMARK, placed in a
 * ViewPager through CommonPagerAdapter and linked to a TabLayout. Both ways out, the back key and
 * the item_cancel menu entry, finish the screen. When this activity is the only one in its task,
 * both first start MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so the user lands on the main screen
 * instead of leaving the app.
 */
package com.renronix.screens.home.history

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renronix.R
import com.renronix.adapters.CommonPagerAdapter
import com.renronix.screens.MainActivity
import com.renronix.utils.UserSettings
import timber.log.Timber

class HistoryActivity : AppCompatActivity() {

    private lateinit var mActivity: Activity

    private var mAdapter: CommonPagerAdapter? = null

    companion object {

        /**
         * Starts the screen from any activity with a plain explicit intent; no extras are passed,
         * so the tabs need no data from the caller.
         */
        fun open(activity: Activity) {
            val intent = Intent(activity, HistoryActivity::class.java)
            activity.startActivity(intent)
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        mActivity = this

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            title = "History"
        }

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // Keeps one page on each side of the current one, so with two tabs both fragments stay
        // alive and switching tabs does not reload them.
        viewPager.offscreenPageLimit = 1
        setupViewPager((findViewById(R.id.viewPager)), findViewById(R.id.tabLayout))

        Timber.d("User Id : " + UserSettings.getUserId())
    }

    private fun setupViewPager(viewPager: ViewPager?, tabLayout: TabLayout?) {
        // The framework fragmentManager is used to match HistoryResultFragment, which extends
        // android.app.Fragment rather than the support Fragment.
        val adapter = CommonPagerAdapter(this@HistoryActivity.fragmentManager)
        mAdapter = adapter

        mAdapter?.addFragment(HistoryResultFragment.newInstance(HistoryResultFragment.ALL), "All")
        mAdapter?.addFragment(HistoryResultFragment.newInstance(HistoryResultFragment.BOOKMARK), "Bookmark")

        // If either view is missing from the layout, the adapter is still built but never
        // attached, so no tabs appear.
        if (viewPager != null && tabLayout != null) {
            viewPager.adapter = mAdapter
            tabLayout.setupWithViewPager(viewPager)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_location_picker, menu)
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Finishing the task root alone would exit the app, so MainActivity is started first;
        // CLEAR_TOP removes anything above an existing MainActivity instance.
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
        return when (item.itemId) {
            // Uses the same exit rule as onBackPressed; returning true marks the item as handled.
            R.id.item_cancel -> {
                if (isTaskRoot) {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                } else {
                    finish()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
