/*
 * Shows one coupon's title, validity, content and redeem text, an optional shop section, the
 * coupon's first photo and a small premium ad. openActivity starts the activity, posts the coupon
 * as a sticky EventBus event and keeps the caller's context in a static field. onCreate takes the
 * coupon from the instance retained across a configuration change, or else from that event. Up
 * navigation finishes the screen, but when the screen is the task root it first starts
 * MainActivity or CouponListActivity, chosen by the "prev_page" flag.
 */
package com.renronix.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renronix.R
import com.renronix.adapters.SingleAdsAdapter
import com.renronix.models.Ads
import com.renronix.models.Coupon
import com.renronix.models.Photo
import com.renronix.screens.home.CouponListActivity
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.viewmodels.AdsViewModel
import com.renronix.widgets.photoviewer.PhotoViewerActivity

import kotlinx.android.synthetic.main.activity_coupon_details.*

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class CouponDetailsActivity : AppCompatActivity() {
    private var mCoupon: Coupon? = null
    /**
     * Holds the "prev_page" extra; when the screen is the task root it picks which screen Up
     * navigation opens.
     */
    var page:Boolean = false
    var photos = ArrayList<Photo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_details)

        val toolBar = supportActionBar
        if (toolBar != null) {
            toolBar.setDisplayHomeAsUpEnabled(true)
            toolBar.title = "Coupon"
        }
        if (intent != null) {
            // A missing extra gives false, so Up navigation from the task root then opens
            // CouponListActivity.
            page = intent.getBooleanExtra("prev_page", false)
        }

        // The coupon arrives as a sticky EventBus event posted by openActivity. Removing it here
        // consumes it, so a later open cannot show a stale coupon; a configuration change keeps the
        // one it had. If no event is waiting, the screen closes.
        mCoupon = lastCustomNonConfigurationInstance as? Coupon ?: EventBus.getDefault().removeStickyEvent(Coupon::class.java)
        if (mCoupon == null) {
            Timber.d("Error opening coupon details")
            finish()
            return
        }

        // mCoupon is a mutable property, so Kotlin cannot smart-cast it after the null check, and
        // each use asserts non-null instead.
        val title = mCoupon!!.title
        val content = mCoupon!!.content
        // The validity is shown through toString, so its format is whatever that type produces.
        val validUntil = mCoupon!!.validUntil.toString()
        val redeemDescription = mCoupon!!.redeemDescription

        // The shop section appears only when the coupon has a shop; tapping it opens the shop's
        // details and logs the tap to analytics.
        if (mCoupon!!.shop != null) {
            shopSectionLayout.visibility = View.VISIBLE
            val shop = mCoupon!!.shop

            val name = shop.name
            val coverPhotoUrl = shop.coverPhotoUrl

            shopImageView.setImageURI(Uri.parse(coverPhotoUrl))
            shopNameTextView.text = name
            shopAddressTextView.text = shop.formattedAddress

            shopSectionLayout.setOnClickListener {
                ShopDetailsActivity.open(this@CouponDetailsActivity, shop)
                AnalyticsUtils.logShopInCouponTapped(shop)
            }
        } else {
            shopSectionLayout.visibility = View.GONE
        }

        couponTitleTextView.text = title
        couponValidityTextView.text = validUntil
        couponContentTextView.text = content
        couponRedeemDescriptionTextView.text = redeemDescription

        // Only the first photo is shown. Tapping it opens the pager viewer with all photos, using
        // the context stored by openActivity rather than this activity.
        if (mCoupon!!.photos.size > 0) {
            val image = mCoupon!!.photos[0].url
            couponImageView.visibility = View.VISIBLE
            couponImageView.setImageURI(Uri.parse(image))
            couponImageView.setOnClickListener {
                PhotoViewerActivity.openPagerActivity(mContext, mCoupon!!.title, mCoupon!!.photos)
            }
        } else {
            couponImageView.visibility = View.GONE
        }

        val adapter = SingleAdsAdapter(this)
        adsRecycleView.adapter = adapter
        adsRecycleView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Adds one ad under the key "coupon_details" with the premium package and small size, with
        // space below it but not above it.
        adapter.addAds(Ads("coupon_details", Ads.Package.PREMIUM), AdsViewModel.Size.SMALL, topSpace = false, bottomSpace = true)
    }

    /**
     * Hands the coupon to the recreated activity, which reads it before falling back to the sticky
     * event, because that event was already removed on the first creation.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? = mCoupon

    /**
     * Up returns true after finishing. As the task root there is no screen below to return to, so
     * it first starts MainActivity when page is true, or CouponListActivity otherwise, with
     * FLAG_ACTIVITY_CLEAR_TOP. Other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (isTaskRoot) {

                    if (page) {
                        val intent = Intent(this, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                        finish()
                    } else {
                        val intent = Intent(this, CouponListActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                        finish()
                    }
                } else {
                    finish()
                }
            }

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {

        // Context of the caller that opened this screen; used to open the photo viewer
        @JvmField
        var mContext: Context? = null

        fun openActivity(context: Context, coupon: Coupon, page:Boolean) {
            val intent = Intent(context, CouponDetailsActivity::class.java)
            intent.putExtra("prev_page", page)
            context.startActivity(intent)

            // The post comes after startActivity. When this runs on the main thread, the new
            // activity's onCreate runs only after this method returns, so the event is already
            // waiting when onCreate removes it.
            EventBus.getDefault().postSticky(coupon)

            mContext = context
        }
    }
}
