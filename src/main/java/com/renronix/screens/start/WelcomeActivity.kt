/*
 * Welcome screen with a five-page intro pager, a skip button that closes the screen, and a login
 * button that opens LoginActivity and then closes the screen. On creation, it also asks the server
 * for the latest app version and may show an update dialog. On each resume, it looks for a sticky
 * logged-in event and closes itself if one has been posted.
 */
package com.renronix.screens.start

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter

import com.renronix.R
import com.renronix.events.AppEvents
import com.renronix.models.AppVersion
import com.renronix.networking.CommonAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.DeviceUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import kotlinx.android.synthetic.main.activity_welcome.*

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class WelcomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        mViewPager.adapter = WelcomePagerAdapter(this)
        // A limit of 5 covers all five pages, so no page is destroyed while swiping.
        mViewPager.offscreenPageLimit = 5
        mCirclePageIndicator.setViewPager(mViewPager)
        checkNewAppUpdate()
        skipButton.setOnClickListener { pushSkipButton(it) }
        loginButton.setOnClickListener { pushLogInButton(it) }
    }

    override fun onResume() {
        super.onResume()
        // Removing the sticky event consumes it, so later getStickyEvent calls no longer return
        // this login.
        val event = EventBus.getDefault().getStickyEvent(AppEvents.UserLoggedIn::class.java)
        if (event != null) {
            EventBus.getDefault().removeStickyEvent(event)
            Timber.d("User logged in this is welcome activity")
            finish()
        }
    }

    private fun pushSkipButton(v: View?) {
        AnalyticsUtils.logWelcomeScreenSkipped()
        finish()
    }

    private fun pushLogInButton(v: View?) {
        LoginActivity.openActivity(this)
        AnalyticsUtils.logLogInButtonTapped()
        finish()
    }


    inner class WelcomePagerAdapter(context: Context) : PagerAdapter() {
        private val mInflater = LayoutInflater.from(context)

        /**
         * Positions 0 to 4 map to the five page layouts, and any other position falls back to the
         * first. Only the first page gets the custom font loaded from assets.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val resId = when (position) {
                0 -> R.layout.item_welcome_1
                1 -> R.layout.item_welcome_2
                2 -> R.layout.item_welcome_3
                3 -> R.layout.item_welcome_4
                4 -> R.layout.item_welcome_5
                else -> R.layout.item_welcome_1
            }
            val v = mInflater.inflate(resId, container, false)
            if (position == 0) {
                val tv = v.findViewById<View>(R.id.text_logo) as TextView
                tv.typeface = Typeface.createFromAsset(assets, "fonts/Diavlo_BOLD_II_37.otf")
            }
            // The inflated view is both added to the container and returned as the page key, which
            // isViewFromObject and destroyItem rely on.
            container.addView(v, 0)
            return v
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }

        override fun isViewFromObject(view: View, item: Any): Boolean {
            return view == item
        }

        override fun getCount(): Int {
            return 5
        }

        /**
         * Returning null means the pager saves no adapter state, so pages are always rebuilt
         * through instantiateItem.
         */
        override fun saveState(): Parcelable? {
            return null
        }
    }

    /**
     * Only compulsory updates are acted on. The dialog appears when latestVersion is newer than
     * the fixed string "3.2.0", and latestVersion is recorded as shown for every compulsory
     * response, whether or not the dialog opened.
     */
    private fun checkNewAppUpdate() {
        CommonAPI.GetLatestAppVersion(object : CommonAPI.AppVersionCallback {
            override fun onSuccess(response: AppVersion) {
                val latestVersion: String = response.latestVersion
                if (response.compulsory) {
                    if (DeviceUtils.isNewerVersionAvailable(latestVersion, "3.2.0")) {
                        Utils.showUpdateAlertDialog(this@WelcomeActivity, response)
                    }
                    UserSettings.setLastUpdateDialogShownVersion(latestVersion)
                }
            }
        }).start()
    }

    companion object {
        fun openActivity(context: Context) {
            context.startActivity(Intent(context, WelcomeActivity::class.java))
        }
    }
}
