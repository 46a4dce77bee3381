/*
 * Hosts SelectShopFragment and decides what happens once a shop is chosen, based on a destination
 * code passed in the launching intent. In didSelectShop, REVIEW and CHECKIN open the matching post
 * screen. When no code is passed, or the code is unknown, it posts a ShopSelected event on the
 * default EventBus for any listener. Back presses pop fragments first and only leave the screen
 * when the stack is empty.
 */
package com.renronix.screens.post

import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.renronix.R
import com.renronix.events.ShopEvents
import com.renronix.models.Shop
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.UserSettings

import org.greenrobot.eventbus.EventBus

class SelectShopActivity : AppCompatActivity() {

    /**
     * Marks parameters that carry one of the destination codes below; it lists no allowed values,
     * so any Int still compiles.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class DestinationActivity

    private var mDestinationActivity: Int = 0

    internal var fm: FragmentManager = fragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // Defaults to 0 when the extra is absent, which matches no constant and so selects the
        // event path in didSelectShop.
        mDestinationActivity = intent.getIntExtra(EXTRA_DESTINATION_ACTIVITY, 0)

        // After a configuration change the restored fragment is already in the container, so a new
        // one is only added on a fresh start.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            val selectShopFragment = SelectShopFragment.newInstance()
            fm.beginTransaction().add(R.id.fragment_container,
                    selectShopFragment, "select_shop_fragment").commit()
        }
    }

    /**
     * Pops the fragment back stack, or clears the source and finishes when it is empty.
     */
    override fun onBackPressed() {
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
        } else {
            UserSettings.setClearSourceFrom()
            finish()
        }
    }

    fun didSelectShop(shop: Shop?) {
        // A null shop is ignored and the activity stays open.
        if (shop != null) {
            when (mDestinationActivity) {
                REVIEW -> {
                    ReviewPostActivity.openActivity(this, shop)
                    finish()
                }
                CHECKIN -> {
                    CheckInPostActivity.openActivity(this, shop)
                    AnalyticsUtils.logCheckInButtonTapped()
                    finish()
                }
                PHOTO -> {
                }
                else -> {
                    // this is the normal case. Send a broadcast to anothers who want the result
                    EventBus.getDefault().post(ShopEvents.ShopSelected(shop))
                    finish()
                }
            }
        }
    }

    companion object {
        const val REVIEW = 1
        const val CHECKIN = 2
        const val PHOTO = 3

        private const val EXTRA_DESTINATION_ACTIVITY = "extra_destination_activity"

        fun openActivity(context: Context) {
            val intent = Intent(context, SelectShopActivity::class.java)
            context.startActivity(intent)
        }

        fun openActivity(context: Context, @DestinationActivity
        destinationActivity: Int) {
            val intent = Intent(context, SelectShopActivity::class.java)
            intent.putExtra(EXTRA_DESTINATION_ACTIVITY, destinationActivity)
            context.startActivity(intent)
        }
    }
}
