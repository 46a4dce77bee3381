/*
 * Hosts three BookingResultFragment pages (Upcoming, Completed and Cancelled) in a swipeable
 * mViewPager tied to the mTabType tabs; BookingActivity places it when not in single-list mode.
 * onCreateView only inflates the layout. onViewCreated then builds the pages and the pager,
 * because the synthetic view references need the inflated view.
 */
package com.renronix.screens.me

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.renronix.R
import com.renronix.adapters.CommonPagerAdapter

import kotlinx.android.synthetic.main.fragment_booking.*

class BookingFragment : Fragment() {

    companion object {
        fun newInstance(): BookingFragment {
            return BookingFragment()
        }
    }

    private var adapter: CommonPagerAdapter? = null
    private var upComingFragments: BookingResultFragment? = null
    private var completedFragments: BookingResultFragment? = null
    private var cancelledFragments: BookingResultFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_booking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mViewPager.setPagingEnabled(true)
        // The pages are managed by this fragment's child FragmentManager.
        adapter = CommonPagerAdapter(childFragmentManager)
        upComingFragments = BookingResultFragment.newInstance("Upcoming")
        completedFragments = BookingResultFragment.newInstance("Completed")
        cancelledFragments = BookingResultFragment.newInstance("Cancelled")
        // Tabs appear in the order the pages are added here.
        adapter?.addFragment(upComingFragments, "Upcoming")
        adapter?.addFragment(completedFragments, "Completed")
        adapter?.addFragment(cancelledFragments, "Cancelled")
        // Keeps one neighbouring page alive on each side of the current one.
        mViewPager.offscreenPageLimit = 1
        mViewPager.adapter = adapter
        mTabType.setupWithViewPager(mViewPager)
    }
}
