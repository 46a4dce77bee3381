/*
 * Hosts the ranking screen, which has a toolbar titled "Ranking", a three-page pager and three
 * text views that act as tabs. onCreateView makes the toolbar the activity's support action bar,
 * so the host activity must be an AppCompatActivity or the cast throws. onViewCreated fills the
 * pager adapter in a fixed order, and that order sets the page indices 0, 1 and 2 used by both the
 * scroll listener and the tab click listeners. The two RankingFragment pages are created along
 * with the container, while MyRankingFragment is created anew each time the view is built.
 */
package com.renronix.screens.home

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.renronix.R
import com.renronix.adapters.CommonPagerAdapter

import kotlinx.android.synthetic.main.fragment_ranking_container.*

class RankingContainerFragment : Fragment() {

    // Passed to RankingFragment.newInstance to choose which ranking each page shows.
    companion object {
        const val TYPE_ALL_TIME = "type_all_time"
        const val TYPE_THIS_MONTH = "type_this_month"
    }

    // Created once per container instance, so each onViewCreated adds these same instances to a
    // new adapter.
    private var allTimeRankingFragment = RankingFragment.newInstance(TYPE_ALL_TIME)
    private var thisMonthRankingFragment = RankingFragment.newInstance(TYPE_THIS_MONTH)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ranking_container, container, false)

        // ======================================
        // Set up the toolbar related references
        // ======================================
        val mToolbar = view.findViewById<View>(R.id.toolbar) as Toolbar
        (activity as AppCompatActivity).setSupportActionBar(mToolbar)
        mToolbar.title = "Ranking"

        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ====================================================
        // Set adapter with fragments for the ranking view pager
        // ====================================================
        mViewPager.offscreenPageLimit = 2 // Keeps all pages loaded
        // Uses childFragmentManager so the pages are nested inside this fragment.
        val adapterViewPager = CommonPagerAdapter(childFragmentManager)
        // The order of the addFragment calls fixes the page indices: 0 this month, 1 all time, 2
        // my ranking.
        adapterViewPager.addFragment(thisMonthRankingFragment, "This Month")  // Leftmost tab.
        adapterViewPager.addFragment(allTimeRankingFragment, "All Time")
        adapterViewPager.addFragment(MyRankingFragment(), "My Ranking")
        mViewPager.adapter = adapterViewPager

        // Keep the tab text views in step with the pager while it scrolls
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // position is the first visible page, so while dragging from page 0 toward page 1 it
            // stays 0 until page 1 fully settles, and the selected tab follows the leftmost
            // visible page.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Each index marks exactly one of the three text views as selected.
                when (position) {
                    0 -> { // This month
                        meTextView.isSelected = true
                        allTimeTextView.isSelected = false
                        thisMonthTextView.isSelected = false
                    }
                    1 -> { // All time
                        allTimeTextView.isSelected = true
                        thisMonthTextView.isSelected = false
                        meTextView.isSelected = false
                    }
                    2 -> { // My ranking
                        thisMonthTextView.isSelected = true
                        allTimeTextView.isSelected = false
                        meTextView.isSelected = false
                    }
                }
            }

            // Tab state is updated only from onPageScrolled, so these two callbacks are left
            // empty.
            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Register the tabs' on-click listeners
        meTextView.setOnClickListener { mViewPager.setCurrentItem(0, true) }
        // Clicks scroll the pager with animation, which fires onPageScrolled and updates the tab
        // selection.
        allTimeTextView.setOnClickListener { mViewPager.setCurrentItem(1, true) }
        thisMonthTextView.setOnClickListener { mViewPager.setCurrentItem(2, true) }
    }
}
