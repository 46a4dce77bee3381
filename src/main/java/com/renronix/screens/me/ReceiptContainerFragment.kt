/*
 * Hosts a two-page pager, with a calendar page at index 0 and a list page at index 1, and two text
 * tabs above it that switch pages and show which one is current. onViewCreated turns on paging,
 * builds the adapter and the pager listener, then wires the tab clicks. A tab tap jumps straight
 * to its page and logs an analytics event. A swipe reaches the tabs through the page-scroll
 * callback, which flips their selected state.
 */
package com.renronix.screens.me

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.renronix.R
import com.renronix.adapters.CommonPagerAdapter
import com.renronix.utils.AnalyticsUtils
import com.renronix.widgets.CustomViewPager

class ReceiptContainerFragment : Fragment() {
    /**
     * Created in setupViewpager. Its pages go through the child fragment manager, so they belong
     * to this fragment rather than to the activity.
     */
    private var adapter: CommonPagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_receipt_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView()!!.findViewById<CustomViewPager>(R.id.mViewPager).setPagingEnabled(true)
        val viewPager = getView()!!.findViewById<CustomViewPager>(R.id.mViewPager)
        setupViewpager(viewPager)

        pushOnClick()
    }

    private fun pushOnClick() {
        getView()!!.findViewById<TextView>(R.id.mCalendarTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pushCalendarButton()
            }
        })

        getView()!!.findViewById<TextView>(R.id.mListTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pushListButton()
            }
        })
    }

    private fun setupViewpager(viewPager: ViewPager) {
        // The order of these calls sets the page indices that the tabs and the scroll listener
        // rely on: calendar is 0 and list is 1. Reordering the pages means updating both.
        adapter = CommonPagerAdapter(childFragmentManager)
        adapter?.addFragment(ReceiptCalenderFragment.newInstance(), "Calendar")
        adapter?.addFragment(ReceiptListFragment.newInstance(), "List")
        // With only two pages, a limit of one keeps the neighbouring page alive, so both fragments
        // stay created while the user switches between them.
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // position is the page at the left edge. During a drag from calendar to list it
                // stays 0 until the list page settles, so the tabs switch only at that point.
                if (position == 0) {
                    getView()!!.findViewById<TextView>(R.id.mCalendarTextView).isSelected = true
                    getView()!!.findViewById<TextView>(R.id.mListTextView).isSelected = false
                } else if (position == 1) {
                    getView()!!.findViewById<TextView>(R.id.mCalendarTextView).isSelected = false
                    getView()!!.findViewById<TextView>(R.id.mListTextView).isSelected = true
                }
            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    private fun pushCalendarButton() {
        // Passing false jumps without animation. The pager still reports the new position through
        // onPageScrolled, which updates the tab highlight.
        getView()!!.findViewById<CustomViewPager>(R.id.mViewPager).setCurrentItem(0, false)

        AnalyticsUtils.logReceiptCalendarButtonTapped()
    }

    private fun pushListButton() {
        getView()!!.findViewById<CustomViewPager>(R.id.mViewPager).setCurrentItem(1, false)
        AnalyticsUtils.logReceiptListButtonTapped()
    }

    companion object {
        fun newInstance(): ReceiptListFragment {
            val fragment = ReceiptListFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }
}
