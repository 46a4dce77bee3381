/*
 * Hosts a two-page ViewPager of UserFeedFragment feeds, one for all posts and one for photos, both
 * for a user id taken from the arguments. Two text views serve as tab headers: tapping one scrolls
 * the pager to its page, and the page-scroll listener marks the matching header as selected.
 */
package com.renronix.screens.home

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import com.renronix.R
import com.renronix.adapters.CommonPagerAdapter
import com.renronix.screens.me.UserFeedFragment
import com.renronix.utils.UserSettings

import kotlinx.android.synthetic.main.fragment_user_feed_container.*

class UserDetailsFeedContainerFragment : Fragment() {
    // Starts as the signed-in user's id and is replaced from the arguments in onViewCreated.
    private var mReceivedUserId: String = UserSettings.getUserId()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_feed_container, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bundle.getString returns the default for a missing key or a null value, so
        // newInstance(null) shows the current user's feed.
        mReceivedUserId = this.arguments.getString(USER_ID, UserSettings.getUserId())

        val allFragment = UserFeedFragment.newInstance("type_all", mReceivedUserId)
        val photosFragment = UserFeedFragment.newInstance("type_photos", mReceivedUserId)

        // With only two pages, a limit of one keeps both page fragments alive while either is
        // shown.
        viewPager.setOffscreenPageLimit(1)

        // childFragmentManager makes the pages children of this fragment, so they follow its
        // lifecycle.
        val adapter = CommonPagerAdapter(childFragmentManager)
        adapter.addFragment(allFragment, "All")
        adapter.addFragment(photosFragment, "Photos")

        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // position is the leftmost page in view, so while swiping from the first page to
                // the second, the first header stays selected until the second page fills the
                // screen.
                when (position) {
                    0 -> {
                        allTextView.setSelected(true)
                        photosTextView.setSelected(false)
                    }
                    1 -> {
                        photosTextView.setSelected(true)
                        allTextView.setSelected(false)
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
            }
        })

        allTextView.setOnClickListener {
            viewPager.setCurrentItem(0, true)
        }

        photosTextView.setOnClickListener {
            viewPager.setCurrentItem(1, true)
        }
    }

    ////////////////////////////////////////////////////////
    // Companion object ///////////////////////////////////
    //////////////////////////////////////////////////////
    companion object {
        private const val USER_ID = "user_id"

        /**
         * userId may be null; onViewCreated then falls back to the signed-in user.
         */
        fun newInstance(userId: String?): UserDetailsFeedContainerFragment {
            val f = UserDetailsFeedContainerFragment()

            val b = Bundle()
            b.putString(USER_ID, userId)

            f.arguments = b

            return f
        }
    }
}
