/*
 * Shows one shop's detail screen. It decodes the shop passed in the launching intent, draws a
 * header with a rotating, swipeable cover image and action buttons, and fills a ShopDetailsAdapter
 * with coupons, halal tips, photos, reviews, tours, bentos and similar shops fetched over the
 * network. fetchAllShopData is the main load path: it replaces mShop with the server copy, redraws
 * the header and then pushes each section into the adapter. Similar shops, which need location,
 * load only after the Google API client connects. EventBus submission events trigger partial or
 * full reloads, and onDestroy must undo the bus registration, the cover timer and the client
 * connection that onCreate set up.
 */
package com.renronix.screens.shopdetails

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.android.volley.Response
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.renronix.AppApplication
import com.renronix.R
import com.renronix.adapters.ShopDetailsAdapter
import com.renronix.events.SubmissionEvents
import com.renronix.models.Bento
import com.renronix.models.Coupon
import com.renronix.models.HalalTip
import com.renronix.models.Photo
import com.renronix.models.Place
import com.renronix.models.Review
import com.renronix.models.Shop
import com.renronix.models.Tour
import com.renronix.networking.ChatAPI
import com.renronix.networking.CommonAPI
import com.renronix.networking.ShopAPI
import com.renronix.networking.UXCamAPI
import com.renronix.networking.UserAPI
import com.renronix.screens.CelebrationActivity
import com.renronix.screens.post.CheckInPostActivity
import com.renronix.screens.post.PhotoPostActivity
import com.renronix.screens.post.ReviewPostActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.ShopUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.CustomAnimator
import com.renronix.widgets.mediaselector.MediaSelectorActivity
import com.renronix.widgets.photoviewer.PhotoViewerActivity
import com.uxcam.UXCam

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class ShopDetailsActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Starts as the copy decoded from the intent and is replaced by each successful Show or
     * ShowAll response, so the header, adapter and click handlers always read the latest server
     * copy.
     */
    lateinit var mShop: Shop

    /**
     * Stays null only until onCreate builds it, which is why every use goes through a safe call.
     */
    private var shopDetailsAdapter: ShopDetailsAdapter? = null

    /**
     * Set when a fetch starts and cleared by hideActiveUI. Several fetches share it, so whichever
     * finishes first clears it. onRefresh skips reloading while it is set.
     */
    private var isLoading = false
    /**
     * Makes bentos and online status load once, after the first successful ShowAll, and not on
     * later refreshes.
     */
    private var isFirstLoad = true

    private var mShowCelebration = false

    /**
     * Last known device location, filled only when both location permissions are granted. It stays
     * null otherwise and is passed to the adapter as is.
     */
    private var mUserLocation: Location? = null

    /**
     * URL drawn in the header and checked by both tap handlers before opening the photo viewer.
     */
    private var mImageString: String? = null

    /**
     * Both lists are cleared and refilled on each matching response rather than appended to.
     */
    private val mSimilarShops = ArrayList<Shop>()
    private val mBentos = ArrayList<Bento>()


    // Life Cycle Methods

    /**
     * Over Ride Methods
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_details)

        mActivity = this

        // The "obj_shop" extra is the string that the companion open methods produce with
        // Shop.toString.
        mShop = Shop.toObject(intent.getStringExtra("obj_shop"))
        mShowCelebration = intent.getBooleanExtra("show_celebration", false)

        // The user property is set only while a UXCam recording is running.
        if (UXCam.isRecording()) {
            UXCam.setUserProperty("Shop", true)
        }

        if (mShop != null) {
            if (findViewById<Toolbar>(R.id.toolbar) != null) {
                setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
                (findViewById<Toolbar>(R.id.toolbar)).title = mShop.name
                val actionBar = supportActionBar
                actionBar?.setDisplayHomeAsUpEnabled(true)
            }

            // Connecting is asynchronous. onConnected then starts fetchSimilarsShop, so similar
            // shops may arrive before or after the ShowAll response.
            buildGoogleApiClient()
            mGoogleApiClient?.connect()
            // Draws the header from the intent copy right away so the screen has content while
            // fetchAllShopData runs. That fetch redraws it with server data.
            configureShopHeaderView()

            (findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)).setOnRefreshListener(this)
            // The pull gesture is disabled, but the layout is still used as a loading spinner
            // through isRefreshing in fetchAllShopData and hideActiveUI.
            findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isEnabled = false
            shopDetailsAdapter =
                ShopDetailsAdapter(this, mShop, savedInstanceState)
            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            (findViewById<RecyclerView>(R.id.mRecyclerView)).itemAnimator = CustomAnimator()
            (findViewById<RecyclerView>(R.id.mRecyclerView)).layoutManager = layoutManager
            (findViewById<RecyclerView>(R.id.mRecyclerView)).setHasFixedSize(true)
            (findViewById<RecyclerView>(R.id.mRecyclerView)).adapter = shopDetailsAdapter
            (findViewById<RecyclerView>(R.id.mRecyclerView)).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Any vertical scroll in either direction hides the soft keyboard.
                    if (dy > 0 || dy < 0) {
                        Utils.hideKeyboard(this@ShopDetailsActivity)
                    }
                }
            })
            val progressDialog = ProgressDialog(this)
            progressDialog.setMessage("Submitting..")
            progressDialog.setCanceledOnTouchOutside(false)
            // Starts the full load; its success callback also sets off the related-tour, bento and
            // online-status requests.
            fetchAllShopData()
            AnalyticsUtils.logShopViewed(mShop)
            ShopUtils.saveRecentShop(mShop)
            // Paired with the unregister in onDestroy, so the submission handlers below only run
            // while this screen exists.
            EventBus.getDefault().register(this)
            // The celebration screen opens on top of this one, which keeps loading underneath.
            if (mShowCelebration) {
                CelebrationActivity.openActivity(this)
            }
        } else {
            Timber.d("Error opening restaurant detail.")
            Utils.showToastWithStatus("Error opening restaurant detail.")
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_shop_details, menu)
        return true
    }

    /**
     * Removing every pending callback stops the cover rotation loop in updateImage, which
     * otherwise reposts itself forever.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        mCoverHandler.removeCallbacksAndMessages(null)
        mGoogleApiClient?.disconnect()
    }

    /**
     * The Up button pops a back-stack entry when the platform fragment manager has one, and
     * finishes the activity only when the stack is empty.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val fragmentManager = fragmentManager!!

        when (item.itemId) {
            R.id.write -> {
                pushWriteReview()
                return true
            }
            R.id.share -> {
                // Anonymous users get a login prompt instead. If no URL can be built from
                // publicId, nothing is shared.
                if (!UserSettings.isAnonymousUser()) {
                    val url = ShareUtils.buildNewShopURL(mShop.publicId)
                    if (url != null) {
                        ShareUtils.shareReview(mActivity, mShop.name, "Address: " + mShop.formattedAddress, url)
                    }
                } else {
                    Utils.showLoginSnackbar(this)
                }
                return true
            }
            android.R.id.home -> {
                if (fragmentManager.backStackEntryCount == 0) {
                    finish()
                } else {
                    fragmentManager.popBackStack()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onRefresh() {
        if (!isLoading) {
            fetchAllShopData()
        }
    }

    /**
     * Only a successful result with request code 200 and data is handled. Its "data_media_uri"
     * extra goes to PhotoPostActivity along with the openUserDetails and setToMenu flags.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null) {
            val mediaURIString = data.getStringExtra("data_media_uri")
            PhotoPostActivity.openActivity(this, mediaURIString!!, mShop, openUserDetails, setToMenu)
        }
    }


    /**
     * Latches on the first non-placeholder cover URL. Example: a refresh with URL A sets
     * mImageString to A and the flag to true; a later refresh with URL B leaves A in place; a
     * refresh with the placeholder resets mImageString to the placeholder and clears the flag.
     */
    private var imageWasSet: Boolean = false

    /**
     * Runs on create and after every Show or ShowAll response. It must tolerate repeated calls,
     * which is why one-time setup is guarded by coverPhotosIsSet.
     */
    private fun configureShopHeaderView() {
        if (mShop == null) {
            return
        }
        if (!imageWasSet) {
            mImageString = mShop.coverPhotoUrl
        }
        if (!imageWasSet) {
            if (mShop.coverPhotoUrl != "https://cdn.shop-assets.example/shop_placeholder.png") {
                imageWasSet = true
            }
        }
        if (imageWasSet) {
            if (mShop.coverPhotoUrl == "https://cdn.shop-assets.example/shop_placeholder.png") {
                mImageString = mShop.coverPhotoUrl
                imageWasSet = false
            }
        }
        // Both badges are hidden first so a refresh can't leave a stale one. Verified shops get
        // the verified badge, unverified shops get the other badge only when country is "JP", and
        // any other shop shows neither.
        findViewById<Button>(R.id.verifiedButton).visibility = View.GONE
        findViewById<Button>(R.id.unverifiedButton).visibility = View.GONE
        if (mShop.verified) {
            findViewById<Button>(R.id.verifiedButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.verifiedButton).setOnClickListener {
                showOfficialExplanationPopUp(mShop.verified)
            }
        } else if (mShop.country == "JP") {
            findViewById<Button>(R.id.unverifiedButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.unverifiedButton).setOnClickListener {
                showOfficialExplanationPopUp(mShop.verified)
            }
        }

        findViewById<TextView>(R.id.mTitle).text = mShop.name
        findViewById<TextView>(R.id.descriptionTextView).text = mShop.getCountDescription(true)

        (findViewById<SimpleDraweeView>(R.id.imageHeader)).setImageURI(Uri.parse(mImageString))

        (findViewById<SimpleDraweeView>(R.id.imageHeader)).setOnClickListener {
            if (StringUtils.isValid(mImageString) &&
                mImageString != "https://cdn.shop-assets.example/shop_placeholder.png" &&
                mShop != null) {
                if (mShop.shopPhotoCount!!.toInt() >= 2) {
                    openShopPhotoGallery(PhotoViewerActivity.ALL)
                } else {
                    PhotoViewerActivity.openPagerActivity(mActivity, mShop.name, mShop.coverPhotoUrl)
                }
            }
        }

        // Clamps the index after a refresh shrinks the cover list. For example, index 5 with a new
        // list of 3 restarts at 0.
        if (coverPhotoIndex >= mShop.coverPhotos.size) coverPhotoIndex = 0
        // coverPhotosIsSet keeps the rotation loop and touch listener to one instance. Without it,
        // each refresh would start another 4-second loop.
        if (!mShop.coverPhotos.isEmpty() && !coverPhotosIsSet) {
            updateImage()
            coverPhotosIsSet = true
            // Single taps on the header are also handled here, by GestureListener.onSingleTapUp,
            // with the same rule as the click listener above.
            val gestureDetector = GestureDetector(GestureListener())
            (findViewById<SimpleDraweeView>(R.id.imageHeader)).setOnTouchListener(ImageTouchListener(gestureDetector))
        }
        findViewById<RelativeLayout>(R.id.bookmarkLayout).setOnClickListener { pushBookmark() }
        findViewById<RelativeLayout>(R.id.writeReviewLayout).setOnClickListener { pushWriteReview() }
        findViewById<RelativeLayout>(R.id.checkInLayout).setOnClickListener { pushCheckIn() }
        findViewById<RelativeLayout>(R.id.addPhotoLayout).setOnClickListener { pushAddPhoto(true) }
        // Both action views are redrawn from the current mShop, so they follow each server
        // refresh.
        refreshBookmarkView()
        refreshCheckInView()
    }

    /**
     * coverPhotosIsSet and coverPhotoIndex are shared by updateImage and swipeImage.
     * coverPhotoIndex always points at the next photo the timer will show.
     */
    private var coverPhotosIsSet = false
    private var coverPhotoIndex = 0
    private val mCoverHandler = Handler()

    /**
     * Each run draws coverPhotos[coverPhotoIndex], advances the index with wraparound and reposts
     * itself after 4000 ms. With 3 photos it draws 0, 1, 2, 0, and so on, and the first change
     * appears 4 s after setup.
     */
    private fun updateImage() {
        val handler = mCoverHandler
        handler.postDelayed({
            // When a refresh has emptied the list, the run just reschedules itself without
            // drawing, so rotation resumes if photos come back.
            if (mShop.coverPhotos.isEmpty()) { updateImage(); return@postDelayed }
            (findViewById<SimpleDraweeView>(R.id.imageHeader)).setImageURI(Uri.parse(mShop.coverPhotos[coverPhotoIndex].url), null)
            coverPhotoIndex++
            if (coverPhotoIndex == mShop.coverPhotos.size) {
                coverPhotoIndex = 0
            }
            updateImage()
        }, 4000)
    }

    /**
     * Distance is measured in pixels along x, and velocity in pixels per second as GestureDetector
     * reports it.
     */
    private val MIN_SWIPPING_DISTANCE = 50
    private val THRESHOLD_VELOCITY = 20

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A fling counts only if it moves more than 50 px horizontally and is faster than 20
            // px/s. Moving right to left calls swipeImage(false). Every branch returns false.
            if (e1.x - e2.x > MIN_SWIPPING_DISTANCE && Math.abs(velocityX) > THRESHOLD_VELOCITY) {
                // Swipe left
                swipeImage(false)
                return false
            } else if (e2.x - e1.x > MIN_SWIPPING_DISTANCE && Math.abs(velocityX) > THRESHOLD_VELOCITY) {
                // Swipe right
                swipeImage(true)
                return false
            }
            return false
        }

        /**
         * Applies the same open-gallery rule as the header click listener, so a tap works
         * whichever handler gets it.
         */
        override fun onSingleTapUp(event: MotionEvent?): Boolean {
            if (StringUtils.isValid(mImageString) &&
                mImageString != "https://cdn.shop-assets.example/shop_placeholder.png" &&
                mShop != null) {
                if (mShop.shopPhotoCount!! >= 2) {
                    openShopPhotoGallery(PhotoViewerActivity.ALL)
                } else {
                    PhotoViewerActivity.openPagerActivity(mActivity, mShop.name, mShop.coverPhotoUrl)
                }
            }
            return super.onSingleTapUp(event)
        }

    }

    private inner class ImageTouchListener(private val gestureDetector: GestureDetector) : View.OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            // Passes every touch to the detector and returns its result as the touch listener's
            // result.
            return gestureDetector.onTouchEvent(motionEvent)
        }
    }

    /**
     * Draws the photo at the current index first and only then moves the index. Example with 3
     * photos: at index 0, a reverse swipe draws photo 0 and sets the index to 2, and a forward
     * swipe from 2 draws photo 2 and wraps to 0.
     */
    private fun swipeImage(reverse: Boolean) {
        if (mShop.coverPhotos.isEmpty()) return
        (findViewById<SimpleDraweeView>(R.id.imageHeader)).setImageURI(Uri.parse(mShop.coverPhotos[coverPhotoIndex].url), null)
        if (reverse) {
            coverPhotoIndex--
            if (coverPhotoIndex < 0) {
                coverPhotoIndex = mShop.coverPhotos.size - 1
            }
        } else {
            coverPhotoIndex++
            if (coverPhotoIndex == mShop.coverPhotos.size) {
                coverPhotoIndex = 0;
            }
        }
    }

    /**
     * Builds a non-cancelable dialog that explains a shop's verified state, with a Lottie
     * animation chosen by the registered flag.
     */
    private fun showOfficialExplanationPopUp(registered: Boolean) {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        // The unverified layout is inflated by default and replaced only in the registered branch.
        // Only the unverified layout gets the login and register handlers.
        var dialogView = inflater.inflate(R.layout.dialog_unverified_shop_explaination, null)

        val animationFile: String
        if (registered) {
            dialogView = inflater.inflate(R.layout.dialog_verified_shop_explaination, null)
            animationFile = "registered.json"

        } else {
            animationFile = "unregistered.json"

            dialogView.findViewById<Button>(R.id.button_login).setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://business.partner-portal.example/dashboard/login")))
            }
            dialogView.findViewById<Button>(R.id.button_register).setOnClickListener {
                // Claiming needs a valid publicId, which is sent as the id query parameter.
                // Without one, a toast appears instead.
                if (StringUtils.isValid(mShop.publicId)) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://business.partner-portal.example/claim/?id=${mShop.publicId}"))
                    startActivity(intent)
                    AnalyticsUtils.logShopClaimButtonTapped(mShop)
                } else {
                    Utils.showToastWithStatus(this, "Invalid id")
                }
            }
            // The _jp buttons are wired with exactly the same actions as the plain pair above.
            dialogView.findViewById<Button>(R.id.button_login_jp).setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://business.partner-portal.example/dashboard/login")))
            }
            dialogView.findViewById<Button>(R.id.button_register_jp).setOnClickListener {
                if (StringUtils.isValid(mShop.publicId)) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://business.partner-portal.example/claim/?id=${mShop.publicId}"))
                    startActivity(intent)
                    AnalyticsUtils.logShopClaimButtonTapped(mShop)
                } else {
                    Utils.showToastWithStatus(this, "Invalid id")
                }
            }
        }
        val animationView = dialogView.findViewById<LottieAnimationView>(R.id.animation_view)
        // The images folder is looked up by animation file name, and the composition is delivered
        // to OfficialPopUpLoadedListener.
        animationView.imageAssetsFolder = AssetFoldersMap().get(animationFile)
        LottieComposition.Factory.fromAssetFileName(this, animationFile, OfficialPopUpLoadedListener(animationView, registered))
        val closeButton = dialogView.findViewById<LinearLayout>(R.id.button_close)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        // A transparent window background lets only the inflated layout's own shape show.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        closeButton.setOnClickListener(DismissClickListener(alertDialog))
        // Back presses and outside taps can't dismiss the dialog; only the close button can.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Both flags are forwarded to PhotoPostActivity from onActivityResult. pushAddPhoto sets
     * openUserDetails before the media picker opens.
     */
    var openUserDetails = false
    var setToMenu = false

    /**
     * Refreshes everything in one request. On success it replaces mShop, redraws the header, and
     * fills coupons, halal tips, tours, shop and menu photos, reviews and the claim row, in that
     * order. On error it only hides the spinner and keeps the old data.
     */
    private fun fetchAllShopData() {
        isLoading = true
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = true
        ShopAPI.ShowAll(
            mShop.id.toString(),
            Response.Listener { response ->
                mShop = Shop(response)
                shopDetailsAdapter?.refreshData(mShop, (findViewById<RecyclerView>(R.id.mRecyclerView)))
                configureShopHeaderView()
                ShopUtils.saveRecentShop(mShop)
                // For JP shops, a session link and user fields are sent first, and a new recording
                // session is started afterward.
                if (mShop.country == "JP") {
                    val headers: MutableMap<String, String> = HashMap()
                    headers.put("city", mShop.city!!)
                    headers.put("state", mShop.state!!)
                    headers.put("country", mShop.country!!)
                    headers.put("link", "http://" + UXCam.urlForCurrentSession())
                    headers.put("user_id", UserSettings.getUserId())
                    headers.put("app_version", "3.3.0")
                    headers.put("view", "shop_details")
                    UXCamAPI.AddCam(headers, UxcamSubmitSuccessListener, UxcamSubmitErrorListener).start()

                    UXCam.startNewSession()
                }
                // Coupons
                val coupons = response.optJSONArray("coupons")
                mCoupons.clear()
                if (coupons != null && coupons.length() > 0) {
                    // The coupon list is cleared on every response, so a missing or empty
                    // "coupons" array leaves no coupons to pass to the adapter.
                    for (index in 0 until coupons.length()) {
                        val couponObj = coupons.optJSONObject(index)
                        mCoupons.add(Coupon(couponObj))
                    }
                }
                shopDetailsAdapter?.addCoupons(mCoupons)
                // Scrolls back to the top whenever coupons exist so they are visible.
                if (mCoupons.size != 0) {
                    findViewById<RecyclerView>(R.id.mRecyclerView).smoothScrollToPosition(0)
                }
                // Halal Tips
                mHalalTips.clear()
                val socialObj = response.optJSONObject("social")
                if (socialObj != null) {
                    // The flag changes only when a "social" object is present; otherwise it keeps
                    // its previous value.
                    hasSubmitHalalTip = socialObj.optBoolean("user_has_halal_tips")
                }
                val tips = response.optJSONArray("halal_tips")
                if (tips != null && tips.length() > 0) {
                    for (index in 0 until tips.length()) {
                        val halalTipObj = tips.optJSONObject(index)
                        // Inserting at index 0 reverses the server order: [a, b, c] becomes [c, b,
                        // a]. fetchShopHalalTips keeps server order instead.
                        mHalalTips.add(0, HalalTip(halalTipObj))
                    }
                }
                // With no tips, one text-only placeholder tip prompts the user to add one, so the
                // adapter always gets at least one item.
                if (mHalalTips.size == 0) {
                    val halalTip = HalalTip()
                    halalTip.formattedText = SpannableString("Been to this restaurant? Share some halal tips!")
                    mHalalTips.add(halalTip)
                }
                shopDetailsAdapter?.addHalalTips(mHalalTips, hasSubmitHalalTip)
                // Runs as a separate request each time, so tours may arrive after the sections
                // below.
                fetchRelatedTour()
                // Shop Photo
                val shopPhotos = response.optJSONArray("shop_photos")
                mShopPhotos.clear()
                if (shopPhotos != null && shopPhotos.length() > 0) {
                    for (index in 0 until shopPhotos.length()) {
                        val photosObj = shopPhotos.optJSONObject(index)
                        mShopPhotos.add(Photo(photosObj))
                    }
                }
                shopDetailsAdapter?.addShopPhotos(mShopPhotos)
                // Menu Photo
                val menuPhotos = response.optJSONArray("menu_photos")
                mMenuPhotos.clear()
                if (menuPhotos != null && menuPhotos.length() > 0) {
                    for (index in 0 until menuPhotos.length()) {
                        val photosObj = menuPhotos.optJSONObject(index)
                        mMenuPhotos.add(Photo(photosObj))
                    }

                }
                shopDetailsAdapter?.addMenuPhotos(mMenuPhotos)
                // Reviews
                val reviews = response.optJSONArray("reviews")
                mReviews.clear()
                if (reviews != null && reviews.length() > 0) {
                    for (index in 0 until reviews.length()) {
                        val reviewsObj = reviews.optJSONObject(index)
                        val review = Review(reviewsObj)
                        // Each review is linked to the freshly parsed mShop before it reaches the
                        // adapter.
                        review.shop = mShop
                        mReviews.add(review)
                    }
                }
                shopDetailsAdapter?.addReviews(mReviews)
                shopDetailsAdapter?.addClaim()
                // These two requests are made once per screen. Later full refreshes skip them.
                if (isFirstLoad) {
                    fetchBentos(1)
                    fetchShopOnlineStatus()
                    isFirstLoad = false
                }
                // Runs after every section has been handed to the adapter.
                hideActiveUI()
            },
            Response.ErrorListener { error -> hideActiveUI() })
            .start()
    }

    /**
     * Requests page 1 in "full" mode. The adapter changes only when an "experience_tour" array is
     * present, and totalItems defaults to 0.
     */
    private fun fetchRelatedTour() {
        ShopAPI.RelatedTour(1, mShop.id.toString(), "full", Response.Listener { response ->
            if (response != null) {
                val relatedTours: ArrayList<Tour> = ArrayList<Tour>()
                val totalItems = response.optInt("total_items")
                val tours: JSONArray? = response.optJSONArray("experience_tour")
                if (tours != null) {
                    for (i in 0 until tours.length()) {
                        val tourObj: JSONObject? = tours.optJSONObject(i)
                        val tour = Tour(tourObj)
                        relatedTours.add(tour)
                    }
                    shopDetailsAdapter?.addRelatedTour(relatedTours, totalItems)
                    shopDetailsAdapter?.notifyDataSetChanged()
                }
            }
        }, RelatedTourErrorListener)
            .start()
    }

    private fun fetchShopOnlineStatus() {
        ChatAPI.ShopOnlineStatus(mShop.id, OnlineStatusListener(this), OnlineStatusErrorListener).start()
    }


    /**
     * Requests a page of 5 bentos. The list is replaced only when a "bentos" array comes back, and
     * null entries are skipped. hasNextPage defaults to false when missing.
     */
    private fun fetchBentos(page: Int) {
        isLoading = true
        CommonAPI.GetBentoList(mShop.publicId, page, 5, Response.Listener { response ->
            val hasNextPage: Boolean = response.optBoolean("has_next_page", false)
            val jsonArray = response.optJSONArray("bentos")
            if (jsonArray != null) {
                mBentos.clear()
                for (index in 0 until jsonArray.length()) {
                    val bentoObj = jsonArray.optJSONObject(index)
                    if (bentoObj != null) {
                        val bento = Bento(bentoObj)
                        mBentos.add(bento)
                    }
                }
                shopDetailsAdapter?.addBentos(mBentos, hasNextPage)
            }
            hideActiveUI()
        }, Response.ErrorListener { error -> hideActiveUI() }).start()
    }

    /**
     * A lighter reload that refreshes only the shop object and header, without rebuilding the
     * adapter's sections. Submission events use it for counts and flags.
     */
    private fun fetchShopData() {
        isLoading = true
        ShopAPI.Show(mShop.id.toString(),
            UserSettings.getUserId(),
            Response.Listener { response ->
                mShop = Shop(response)
                shopDetailsAdapter?.refreshData(mShop, (findViewById<RecyclerView>(R.id.mRecyclerView)))
                configureShopHeaderView()
                ShopUtils.saveRecentShop(mShop)

                hideActiveUI()
            },
            Response.ErrorListener { error -> hideActiveUI() }).start()
    }

    /**
     * Runs from onConnected, so the client already exists. Location is read only when both fine
     * and coarse permissions are granted.
     */
    private fun fetchSimilarsShop() {
        isLoading = true
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                AppApplication.getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            == PackageManager.PERMISSION_GRANTED
        ) {
            // The last location may be null, for example when no fix has been made yet, and the
            // adapter then receives null.
            mUserLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient
            )
        }

        ShopAPI.Similars(
            mShop.id.toString(),
            UserSettings.getUserId(), Response.Listener { response ->
                val shops = response.optJSONArray("shops")
                mSimilarShops.clear()
                // The adapter is updated only for a non-empty list, so an empty response leaves
                // earlier similar shops on screen.
                if (shops != null && shops.length() > 0) {
                    for (index in 0 until shops.length()) {
                        val shopObj = shops.optJSONObject(index)
                        mSimilarShops.add(Shop(shopObj))
                    }

                    shopDetailsAdapter?.addSimilarsShop(mSimilarShops, mUserLocation)
                }
                hideActiveUI()
            }, Response.ErrorListener { error -> hideActiveUI() }).start()
    }

    private val mHalalTips = ArrayList<HalalTip>()
    private var hasSubmitHalalTip = false

    /**
     * Reloads only the halal tips after a submission. It reads "has_submits" rather than the
     * "social" flag used by the full load, and keeps server order.
     */
    private fun fetchShopHalalTips() {
        Timber.d("Start fetching halal tips ${mShop.id}")
        ShopAPI.HalalTips(
            mShop.id.toString(),
            UserSettings.getUserId(),
            Response.Listener { response ->
                mHalalTips.clear()
                hasSubmitHalalTip = response.optBoolean("has_submits", false)

                val halalTips = response.optJSONArray("halal_tips")
                if (halalTips != null && halalTips.length() > 0) {
                    for (index in 0 until halalTips.length()) {
                        val halalTipObj = halalTips.optJSONObject(index)
                        mHalalTips.add(HalalTip(halalTipObj))
                    }
                }
                if (mHalalTips.size == 0) {
                    val halalTip = HalalTip()
                    halalTip.formattedText = SpannableString("Been to this restaurant? Share some halal tips!")
                    mHalalTips.add(halalTip)
                }
                shopDetailsAdapter?.addHalalTips(mHalalTips, hasSubmitHalalTip)
            },
            Response.ErrorListener { error ->
                Utils.showToastWithStatus("Could not refresh halal tips.")
            })
            .start()
    }

    private val mReviews = ArrayList<Review>()

    /**
     * Page 1 clears the list and later pages append to it. The adapter receives the whole
     * accumulated list each time. Unlike the full load, these reviews are not linked to mShop.
     */
    private fun fetchShopReviews(page: Int) {
        Timber.d("Start fetching reviews")
        ShopAPI.Reviews(mShop.id.toString(),
            UserSettings.getUserId(),
            page, 5,
            Response.Listener { response ->
                val reviews = response.optJSONArray("reviews")
                if (page == 1) mReviews.clear()
                if (reviews != null && reviews.length() > 0) {
                    for (index in 0 until reviews.length()) {
                        val reviewsObj = reviews.optJSONObject(index)
                        mReviews.add(Review(reviewsObj))
                    }
                }
                shopDetailsAdapter?.addReviews(mReviews)
            }, Response.ErrorListener { error -> Utils.showToastWithStatus("Could not refresh reviews.") })
            .start()
    }

    private val mShopPhotos = ArrayList<Photo>()
    private val mMenuPhotos = ArrayList<Photo>()
    private val mCoupons = ArrayList<Coupon>()

    /**
     * Shared by all main fetches. It stops the spinner and clears isLoading so pull-to-refresh can
     * start a new load.
     */
    private fun hideActiveUI() {
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
        isLoading = false
    }

    /**
     * Collects the label of each photo type that has at least one photo. For example, pairs (A, 3)
     * and (B, 0) give [A]. The grid opens on the open argument, and nothing happens when
     * shopPhotoCount is 0.
     */
    private fun openShopPhotoGallery(open: String) {
        if (mShop.shopPhotoCount!!.toInt() > 0) {
            val list: ArrayList<String?> = ArrayList()
            for (item in mShop.shopPhotoTypeCounts) {
                if (item.second > 0) list.add(item.first)
            }

            PhotoViewerActivity.openShopPhotoGridActivity(mActivity, mShop, list, open)
        }
    }

    /**
     * Private Methods
     */

    private var mActivity: Activity? = null

    /**
     * Toggles the bookmark on the local copy first and redraws the icon immediately, before the
     * Bookmark or Unbookmark request finishes.
     */
    private fun pushBookmark() {
        if (!UserSettings.isAnonymousUser()) {
            if (mShop.isBookmarked) {
                mShop.isBookmarked = false
                UserAPI.Unbookmark(UserSettings.getUserId(), mShop)
                    .start()
                AnalyticsUtils.logShopUnbookmark(mShop, "Restaurant Details")
            } else {
                mShop.isBookmarked = true
                UserAPI.Bookmark(UserSettings.getUserId(), mShop)
                    .start()
                AnalyticsUtils.logShopBookmark(mShop, "Restaurant Details")
            }
            refreshBookmarkView()
        } else {
            Utils.showLoginSnackbar(mActivity)
        }
    }

    private fun refreshBookmarkView() {
        findViewById<ImageView>(R.id.bookmarkImageView).setImageResource(if (mShop.isBookmarked) R.drawable.shop_func_bookmarked else
            R.drawable.shop_func_bookmark)

        findViewById<TextView>(R.id.bookmarkTextView).text = if (mShop.isBookmarked) "Bookmarked" else "Bookmark"
    }

    /**
     * Always shows the same check-in icon and "Check In" label, whatever userHasBeenHere returns.
     */
    private fun refreshCheckInView() {
        mShop.userHasBeenHere()
        findViewById<ImageView>(R.id.checkInImageView).setImageResource(R.drawable.shop_func_check_in)
        mShop.userHasBeenHere()
        findViewById<TextView>(R.id.checkInTextView).text = "Check In"
    }

    private fun pushWriteReview() {
        if (!UserSettings.isAnonymousUser()) {
            ReviewPostActivity.openActivity(this, mShop)
        } else {
            Utils.showLoginSnackbar(mActivity)
        }
    }

    /**
     * Stores openUserDetails on this activity so onActivityResult can pass it on when the picked
     * media comes back.
     */
    private fun pushAddPhoto(openUserDetails: Boolean) {
        if (!UserSettings.isAnonymousUser()) {
            if (mActivity is ShopDetailsActivity) {
                (mActivity as ShopDetailsActivity).openUserDetails = openUserDetails
            }
            MediaSelectorActivity.openActivity(mActivity)
            AnalyticsUtils.logAddPhotoButtonTapped()
        } else {
            Utils.showLoginSnackbar(mActivity)
        }
    }

    /**
     * Internal so other classes in the module can start a chat. Anonymous users get a login prompt
     * instead of a request.
     */
    internal fun pushStartChat() {
        if (!UserSettings.isAnonymousUser()) {
            ChatAPI.Conversation(mShop.id, StartChatResponseListener(this), ChatStartErrorListener).start()
        } else {
            Utils.showLoginSnackbar(mActivity)
        }
    }

    private fun pushCheckIn() {
        if (!UserSettings.isAnonymousUser()) {
            CheckInPostActivity.openActivity(this, mShop)
            AnalyticsUtils.logCheckInButtonTapped()
        } else {
            Utils.showLoginSnackbar(mActivity)
        }
    }


    // Event Bus

    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.ReviewSubmitted) {
        // A new review reloads page 1 of reviews and the shop object, but not the other sections.
        fetchShopReviews(1)
        fetchShopData()
    }

    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.PhotoSubmitted) {
        // Photo changes reload every section because photo lists and counts appear in several
        // places.
        fetchAllShopData()
    }

    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.PhotoRotated) {
        fetchAllShopData()
    }

    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.CheckInSubmitted) {
        // A check-in refreshes only the shop object and header.
        fetchShopData()
    }

    @Subscribe
    fun onEventMainThread(event: SubmissionEvents.HalalTipSubmitted) {
        // A new tip reloads the tip list and the shop object.
        fetchShopHalalTips()
        fetchShopData()
    }

    /**
     * Google API client
     */

    @Synchronized
    private fun buildGoogleApiClient() {
        // Registers only connection callbacks and the location API. There is no failure listener,
        // so on failure onConnected never runs and similar shops are not loaded.
        mGoogleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addApi(LocationServices.API)
            .build()
    }

    override fun onConnected(bundle: Bundle?) {
        // Similar shops load only after the connection succeeds, since they may use the last known
        // location.
        fetchSimilarsShop()
    }

    /**
     * A suspension is ignored; there is no retry.
     */
    override fun onConnectionSuspended(i: Int) {
    }

    private var mGoogleApiClient: GoogleApiClient? = null


    companion object {

        /**
         * Serializes the shop into the "obj_shop" extra, which onCreate decodes.
         */
        fun open(context: Context, shop: Shop) {
            val intent = Intent(context, ShopDetailsActivity::class.java)
            intent.putExtra("obj_shop", Shop.toString(shop))
            context.startActivity(intent)
        }

        fun open(context: Context, shop: Shop, showCelebration: Boolean) {
            val intent = Intent(context, ShopDetailsActivity::class.java)
            intent.putExtra("obj_shop", Shop.toString(shop))
            intent.putExtra("show_celebration", showCelebration)
            context.startActivity(intent)
        }

        /**
         * Builds a minimal Shop from the place's id, name, address, coordinate, cover URL and
         * country code. The remaining fields arrive from fetchAllShopData once the screen opens.
         */
        fun open(context: Context, place: Place) {
            val shop = Shop(
                place.id,
                place.name,
                place.address,
                place.coordinate,
                place.coverPhotoUrl,
                place.countryCode
            )
            open(context, shop)
        }
    }
}
