/*
 * Shows a confirmation screen after something has been submitted, with the points gained and an
 * optional button to share the submitted item. openActivity puts the user id, item id and type
 * string into the intent, and onCreate reads them back to choose the labels and what the share
 * button does. Each share method fetches the item through its API class, builds a link with
 * ShareUtils and passes it to ShareUtils.shareReview. For anonymous users, the store, mosque,
 * hotel and shop paths post EventBus events for a login snackbar instead. The review and photo
 * paths still fetch the item and log analytics, but they skip the share.
 */
package com.renronix.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.renronix.R
import com.renronix.events.WorkerEvents
import com.renronix.models.Hotel
import com.renronix.models.Market
import com.renronix.models.Mosque
import com.renronix.models.Photo
import com.renronix.models.Review
import com.renronix.models.Shop
import com.renronix.networking.HotelAPI
import com.renronix.networking.MarketAPI
import com.renronix.networking.MosqueAPI
import com.renronix.networking.PhotoAPI
import com.renronix.networking.ReviewAPI
import com.renronix.networking.ShopAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class ShareReviewActivity : AppCompatActivity() {

    /**
     * Each of these helpers only posts one WorkerEvents object on the default EventBus, so
     * whatever subscribes decides how the snackbar looks; the share methods post them in the order
     * show, add action, update text, then dismiss duration.
     */
    private fun updateText(message: String) {
        EventBus.getDefault().post(WorkerEvents.UpdateSnackbar(message))
    }

    private fun dismissDuration() {
        EventBus.getDefault().post(WorkerEvents.DismissDuration())
    }

    private fun showSB() {
        EventBus.getDefault().post(WorkerEvents.ShowSnackbar())
    }

    private fun addAction() {
        EventBus.getDefault().post(WorkerEvents.AddAction())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_review)

        // Any of these extras is null if the activity is started without openActivity; the
        // "review_id" value is used as the id of whatever was submitted, whether that is a review,
        // photo, shop, store, hotel or mosque.
        val userId = intent.getStringExtra("user_id")
        val reviewId = intent.getStringExtra("review_id")
        val type = intent.getStringExtra("type")
        val textPoint: TextView = findViewById(R.id.textPoint)
        // The count is read from UserSettings when the screen opens, so a stored value of 5 shows
        // "+ 5 Points Gained".
        textPoint.text = "+ " + UserSettings.getPointsGained() + " Points Gained"
        // Only "comment" hides the share button and only the else branch forces it visible; the
        // four "new-" types keep whatever visibility the layout gives it. A null type falls into
        // else and shows "Success submitting null".
        when (type) {
            "comment" -> {
                findViewById<TextView>(R.id.titleText).text = "Success submitting $type"
                findViewById<TextView>(R.id.textShare).text = "Share Comment"
                findViewById<LinearLayout>(R.id.shareButton).visibility = View.GONE

            }
            "new-shop" -> {
                findViewById<TextView>(R.id.titleText).text = "Success submitting new shop"
                findViewById<TextView>(R.id.textShare).text = "Share New Shop"
            }
            "new-mosque" -> {
                findViewById<TextView>(R.id.titleText).text = "Success submitting new mosque"
                findViewById<TextView>(R.id.textShare).text = "Share New Mosque"
            }
            "new-store" -> {
                findViewById<TextView>(R.id.titleText).text = "Success submitting new store"
                findViewById<TextView>(R.id.textShare).text = "Share New Store"
            }
            "new-hotel" -> {
                findViewById<TextView>(R.id.titleText).text = "Success submitting new hotel"
                findViewById<TextView>(R.id.textShare).text = "Share New Hotel"
            }
            else -> {
                findViewById<TextView>(R.id.titleText).text = "Success submitting $type"
                findViewById<TextView>(R.id.textShare).text = "Share $type"
                findViewById<LinearLayout>(R.id.shareButton).visibility = View.VISIBLE

            }
        }



        // Types without a case here, such as "comment" or any unknown string, leave the button
        // doing nothing when tapped.
        findViewById<LinearLayout>(R.id.shareButton).setOnClickListener {
            // Handle share button click
            when (type) {
                "review" -> shareReview(userId, reviewId)
                "photo" -> sharePhoto(userId, reviewId)
                "new-shop" -> shareShop(userId, reviewId)
                "new-hotel" -> shareHotel(userId, reviewId)
                "new-mosque" -> shareMosque(reviewId)
                "new-store" -> shareStore(userId, reviewId)
            }
        }

        findViewById<LinearLayout>(R.id.dismissButton).setOnClickListener {
            finish()
        }

        // Tapping the area around the dialog closes the screen, the same as the dismiss button.
        findViewById<FrameLayout>(R.id.background).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.dialog).setOnClickListener {
            // Prevent click propagation to background
        }
    }

    /**
     * The login check comes before the request, so anonymous users trigger no network call here;
     * the id and user id go to MarketAPI.Show, and the listeners run only once that request
     * completes.
     */
    private fun shareStore(userId: String?, marketId: String?) {
        if (!UserSettings.isAnonymousUser()) {
            val marketListener = Response.Listener<JSONObject> { response ->
                val market = Market(response)
                // Stores use the same link builder as shops and mosques; if it returns null,
                // nothing is shared and no message is shown.
                val shopShareURL = ShareUtils.buildShopURL(market.slug, market.publicId)
                if (shopShareURL != null) {
                    ShareUtils.shareReview(
                        this@ShareReviewActivity,
                        market.name,
                        "Address: " + market.formattedAddress,
                        shopShareURL
                    )
                }
            }
            // A failed fetch shows a short message and the dialog stays open.
            val marketErrorListener = Response.ErrorListener {
                Utils.showToastWithStatus(this@ShareReviewActivity, "Could not load store to share")
            }
            MarketAPI.Show(marketId, userId, marketListener, marketErrorListener).start()
        } else {
            // Anonymous users get the login snackbar instead of a share sheet; the screen stays
            // open.
            showSB()
            addAction()
            updateText("You need to login to proceed")
            dismissDuration()
        }
    }

    /**
     * Unlike the other share methods, this one takes no user id, and MosqueAPI.Show receives a
     * numeric id.
     */
    private fun shareMosque(mosqueId: String?) {
        if (!UserSettings.isAnonymousUser()) {
            val mosqueListener = Response.Listener<JSONObject> { response ->
                val mosque = Mosque(response)
                val shopShareURL = ShareUtils.buildShopURL(mosque.slug, mosque.publicId)
                if (shopShareURL != null) {
                    ShareUtils.shareReview(
                        this@ShareReviewActivity,
                        mosque.name,
                        "Address: " + mosque.formattedAddress,
                        shopShareURL
                    )
                }
            }
            val mosqueErrorListener = Response.ErrorListener {
                Utils.showToastWithStatus(this@ShareReviewActivity, "Could not load mosque to share")
            }
            // mosqueId must be a non-null string of decimal digits: "42" becomes 42, but null
            // makes !! throw and a value like "abc" makes toInt() throw, both inside the click
            // handler.
            val id = mosqueId!!.toInt()
            MosqueAPI.Show(id, mosqueListener, mosqueErrorListener).start()
        } else {
            showSB()
            addAction()
            updateText("You need to login to proceed")
            dismissDuration()
        }
    }
    /**
     * This has the same flow as shareStore but builds the link with buildHotelURL instead of the
     * shop builder.
     */
    private fun shareHotel(userId: String?, hotelId: String?) {
        if (!UserSettings.isAnonymousUser()) {
            val hotelListener = Response.Listener<JSONObject> { response ->
                val hotel = Hotel(response)
                val hotelShareURL = ShareUtils.buildHotelURL(hotel.slug, hotel.publicId)
                if (hotelShareURL != null) {
                    ShareUtils.shareReview(
                        this@ShareReviewActivity,
                        hotel.name,
                        "Address: " + hotel.formattedAddress,
                        hotelShareURL
                    )
                }
            }
            val hotelErrorListener = Response.ErrorListener {
                Utils.showToastWithStatus(this@ShareReviewActivity, "Could not load hotel to share")
            }
            HotelAPI.Show(hotelId, userId, hotelListener, hotelErrorListener).start()
        } else {
            showSB()
            addAction()
            updateText("You need to login to proceed")
            dismissDuration()
        }
    }

    /**
     * This has the same flow as shareStore, fetching through ShopAPI.
     */
    private fun shareShop(userId: String?, shopId: String?) {
        if (!UserSettings.isAnonymousUser()) {
            val shopListener = Response.Listener<JSONObject> { response ->
                val shop = Shop(response)
                val shopShareURL = ShareUtils.buildShopURL(shop.slug, shop.publicId)
                if (shopShareURL != null) {
                    ShareUtils.shareReview(
                        this@ShareReviewActivity,
                        shop.name,
                        "Address: " + shop.formattedAddress,
                        shopShareURL
                    )
                }
            }
            val shopErrorListener = Response.ErrorListener {
                Utils.showToastWithStatus(this@ShareReviewActivity, "Could not load shop to share")
            }
            ShopAPI.Show(shopId, userId, shopListener, shopErrorListener).start()
        } else {
            showSB()
            addAction()
            updateText("You need to login to proceed")
            dismissDuration()
        }
    }

    /**
     * The request is sent even for anonymous users; the login check happens only inside the
     * response listener and shows no snackbar, so anonymous taps silently share nothing.
     */
    private fun shareReview(userId: String?, reviewId: String?) {

        val reviewListener = Response.Listener<JSONObject> { response ->
            val review = Review(response)
            if (!UserSettings.isAnonymousUser()) {
                // The link combines the parent shop's slug and public id with the review's own
                // public id; the review text becomes the share body.
                val reviewShareURL = ShareUtils.buildShareReviewURL(
                    review.shop.slug, review.shop.publicId, review.publicId
                )
                if (reviewShareURL != null) {
                    ShareUtils.shareReview(
                        this@ShareReviewActivity,
                        review.shopName,
                        review.text,
                        reviewShareURL
                    )
                }
            }
            // Analytics are logged for every successful fetch, whether or not a share sheet was
            // shown.
            AnalyticsUtils.logReviewHolderShareButtonTapped(review)
            // This is an exact string match on the shop's country, so only "JP" adds the extra
            // country event.
            if (review.shop.country == "JP" ) {
                AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Review Share Button Tapped")
            }
        }
        val errorListener = Response.ErrorListener {
            Utils.showToastWithStatus(this@ShareReviewActivity, "Could not load review to share")
        }
        ReviewAPI.Show(reviewId, userId, reviewListener, errorListener).start()
    }

    /**
     * This mirrors shareReview, using the photo's caption as the share body and its shop's name as
     * the title.
     */
    private fun sharePhoto(userId: String?, photoId: String?) {

        val photoListener = Response.Listener<JSONObject> { response ->
            val photo = Photo(response)
            if (!UserSettings.isAnonymousUser()) {
                val photoShareURL = ShareUtils.buildSharePhotoURL(
                    photo.shop.slug, photo.shop.publicId, photo.publicId
                )
                if (photoShareURL != null) {
                    ShareUtils.shareReview(
                        this@ShareReviewActivity,
                        photo.shop.name,
                        photo.caption,
                        photoShareURL
                    )
                }
            }
            // As with reviews, the tap is logged even when an anonymous user gets no share sheet.
            AnalyticsUtils.logPhotoShareButtonTapped(photo)
            if (photo.shop.country == "JP" ) {
                AnalyticsUtils.logCountryEventForUserBehaviour("JP", "Photo Share Button Tapped")
            }
        }

        val photoErrorListener = Response.ErrorListener {
            Utils.showToastWithStatus(this@ShareReviewActivity, "Could not load photo to share")
        }
        // A failed request only shows a toast; the dialog stays open so the user can tap share
        // again.
        PhotoAPI.Show(photoId, userId, photoListener, photoErrorListener).start()
    }

    companion object {
        /**
         * The type passed in must match one of the strings checked in onCreate for the share
         * button to act. The user id is read from UserSettings at launch, not when the share
         * button is tapped.
         */
        fun openActivity(activity: Activity, reviewId: String, type: String) {
            val intent = Intent(activity, ShareReviewActivity::class.java)
            intent.putExtra("user_id", UserSettings.getUserId())
            intent.putExtra("review_id", reviewId)
            intent.putExtra("type", type)
            activity.startActivity(intent)
        }
    }
}
