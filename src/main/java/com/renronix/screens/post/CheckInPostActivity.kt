/*
 * Lets the user check in at a shop, which arrives as a serialized Shop in the launching intent.
 * The screen shows the shop's photo, name and address with a map pin, and sends the check-in when
 * the button is pressed. A ShopSelected event on the default EventBus can swap the shop, so
 * registering in onCreate is paired with unregistering in onDestroy. The embedded map view is
 * handed the activity's create, resume, pause, destroy, low-memory and save-state calls, and the
 * pin is drawn only once the map is ready. The Facebook switch asks for publish permission through
 * LoginManager, whose result comes back through callbackManager in onActivityResult.
 */
package com.renronix.screens.post

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.renronix.R
import com.renronix.events.ShopEvents
import com.renronix.events.SubmissionEvents
import com.renronix.models.CheckIn
import com.renronix.models.Shop
import com.renronix.networking.UserAPI
import com.renronix.screens.CelebrationActivity
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.ActivityUtils
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.ShareUtils
import com.renronix.utils.ShopUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import kotlinx.android.synthetic.main.activity_check_in.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

import timber.log.Timber

class CheckInPostActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Stays null until onMapReady, so marker updates before then are skipped.
     */
    private var mMap: GoogleMap? = null
    lateinit var mShop: Shop
    /**
     * Replaced from UserSettings in onCreate, but only when the action bar exists; it is later
     * passed to UserAPI.BeenHere.
     */
    private var mAppUserId = "1"
    /**
     * Built in onCreate only when the action bar exists, so every use goes through a safe call.
     */
    private var mProgressDialog: ProgressDialog? = null
    private var callbackManager: CallbackManager? = null
    private var mShowCelebration = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_check_in)

        EventBus.getDefault().register(this)

        // Reverses Shop.toString from openActivity; both sides use the "obj_shop" key.
        mShop = Shop.toObject(intent.getStringExtra("obj_shop"))
        mShowCelebration = intent.getBooleanExtra("show_celebration", false)

        val actionBar = supportActionBar
        // All setup depends on the action bar being present; without it the screen shows a toast
        // and finishes.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = "Check In"

            // The MapView must get onCreate before getMapAsync, which later calls onMapReady on
            // this activity.
            mMapView.onCreate(savedInstanceState)
            mMapView.getMapAsync(this)

            val dialog = ProgressDialog(this)
            dialog.isIndeterminate = true
            // The dialog cannot be cancelled, so it stays up until one of the AddCheckIn listeners
            // dismisses it.
            dialog.setCancelable(false)
            dialog.setMessage("Checking in...")
            mProgressDialog = dialog

            mAppUserId = UserSettings.getUserId()

            // mMap is still null here, so this fills the text and image views but skips the pin.
            updateShopInfo(mShop)

            callbackManager = CallbackManager.Factory.create()
            // The switch is restored before initClickListener attaches its listener, so setting it
            // here does not run facebookSwitchToggle or start a permission request.
            if (UserSettings.getCheckInPostToFacebook()) {
                facebookSwitch.isChecked = true
            }

            if (mShowCelebration) {
                CelebrationActivity.openActivity(this)
            }

            initClickListener()
        } else {
            Timber.d("Error opening restaurant detail.")
            Utils.showToastWithStatus("Error opening restaurant detail.")
            finish()
        }
    }

    private fun initClickListener() {
        checkInButton.setOnClickListener { v ->
            pushCheckInButton(v)
        }
        shopInfoLayout.setOnClickListener {
            pushShopInfoLayout()
        }
        selectShopButton.setOnClickListener { v ->
            pushSelectShopButton(v)
        }
        // Fires whenever the checked state of the switch changes.
        facebookSwitch.setOnCheckedChangeListener { _, _ ->
            facebookSwitchToggle()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the result on so that the LoginManager callback registered in
        // facebookSwitchToggle gets the outcome of the permission screen.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Falls back to the default handling only when ActivityUtils returns false.
        return ActivityUtils.defaultOnOptionsItemSelected(this, item) || super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
    }

    override fun onMapReady(map: GoogleMap) {
        mMap = map

        mMap?.setIndoorEnabled(false)

        // Until this runs, mMap is null and updateMarkerWithCoordinate does nothing, so the pin
        // drawn in onCreate is skipped. Here the current shop's coordinate is pinned, and a later
        // ShopSelected event replaces it.
        updateMarkerWithCoordinate(mShop.latLngCoordinate)
    }

    override fun onPause() {
        mMapView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        mMapView.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }

    private fun pushShopInfoLayout() {
        ShopDetailsActivity.open(this, mShop)
    }

    private fun pushSelectShopButton(v: View) {
        SelectShopActivity.openActivity(this)
    }

    /**
     * Receives ShopSelected events on the default bus. An event with a null shop is ignored and
     * the current shop stays.
     */
    @Subscribe
    fun onEventMainThread(event: ShopEvents.ShopSelected) {
        if (event.mShop != null) {
            updateShopInfo(event.mShop)
        }
    }

    private fun updateShopSection() {
        if (mShop != null) {
            // When a shop is set, the map and info panel are shown and the select button is
            // hidden.
            selectShopButton.visibility = View.GONE
            mMapView.visibility = View.VISIBLE
            shopInfoLayout.visibility = View.VISIBLE
        } else {
            selectShopButton.visibility = View.VISIBLE
            mMapView.visibility = View.GONE
            shopInfoLayout.visibility = View.GONE
        }

    }

    private fun updateShopInfo(shop: Shop?) {
        if (shop != null) {
            mShop = shop

            shopImageView.setImageURI(Uri.parse(shop.coverPhotoUrl))
            shopNameTextView.text = shop.name
            val address = shop.formattedAddress
            // A null address leaves the previous text in place, which may belong to an earlier
            // shop.
            if (address != null) {
                shopAddressTextView.text = address
            }
            updateMarkerWithCoordinate(shop.latLngCoordinate)

            updateShopSection()
        }
    }

    private fun updateMarkerWithCoordinate(loc: LatLng?) {
        // Needs both a ready map and a coordinate; otherwise nothing changes.
        if (mMap != null && loc != null) {
            // Clearing first keeps a single pin, so choosing another shop moves the pin rather
            // than adding one. The camera jumps to zoom 18 with no animation.
            mMap?.clear()

            val pin = MarkerOptions()
                    .position(loc)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_shop))

            mMap?.addMarker(pin)
            mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 18f))
        }
    }

    /**
     * Check in Button push.
     * Sends the user's check in together with the notify setting.
     */
    private fun pushCheckInButton(v: View) {
        if (mShop != null) {
            // From this point the dialog blocks input until the request succeeds or fails.
            mProgressDialog?.show()

            val shopId = mShop.id
            // The notify flag is read once, when the button is pressed.
            val shouldNotify = notifySwitch.isChecked
            // On success, the shop is marked as visited, saved as the last check-in, optionally
            // shared, and then the screen closes. On error, the dialog is dismissed and the screen
            // stays open so the user can retry.
            UserAPI.AddCheckIn(shopId, shouldNotify, Response.Listener<JSONObject> { response ->
                Utils.showToastWithStatus("Check In success!")

                // Add has been there shop
                mShop.setUserHasBeenHere(true)

                // Started without waiting for a result; the screen closes below whatever its
                // outcome.
                UserAPI.BeenHere(mAppUserId, mShop).start()

                mProgressDialog?.dismiss()

                // Save last checked in shop
                if (mShop != null) {
                    ShopUtils.saveCheckInShop(mShop)
                }

                // Post to facebook
                if (facebookSwitch.isChecked) {
                    // optJSONObject returns null when the response has no "check_in" key.
                    val checkInObj = response.optJSONObject("check_in")
                    val checkIn = CheckIn(checkInObj)

                    ShareUtils.postToFacebook("post_type_check_in", checkIn, null)
                }

                // Finish activity
                finish()

                // Posted after finish() is requested; this activity subscribes only to
                // ShopSelected, so the event is for other subscribers.
                EventBus.getDefault().post(SubmissionEvents.CheckInSubmitted())
            }, Response.ErrorListener { error ->
                val errorMessage = Utils.getErrorMessage(error)
                // For example, an error message "network down" is shown as "Error, Network down".
                Utils.showLongToastWithStatus("Error, " + StringUtils.capitalizeFirstCharacter(errorMessage))
                mProgressDialog?.dismiss()
            }).start()

            // Logged as soon as the request starts, whether or not it later succeeds.
            AnalyticsUtils.logCheckInButtonCheck(mShop)
        }
    }

    private fun facebookSwitchToggle() {
        Timber.d("Facebook switch toggled. isOn=${facebookSwitch.isChecked}")
        // Turning the switch on saves the setting at once if publish permission is already held;
        // otherwise the setting is saved only after the login flow grants it.
        if (facebookSwitch.isChecked) {
            if (hasFbPublishPermission()) {
                UserSettings.setCheckInPostToFacebook(true)
            } else {
                val callback = object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        Timber.d("FB publish permission: onSuccess")
                        if (hasFbPublishPermission()) {
                            Timber.d("User gave permission")
                            UserSettings.setCheckInPostToFacebook(true)
                        } else {
                            Timber.d("User declined permission")
                            // Unchecking the switch fires the change listener again, which runs
                            // facebookSwitchToggle on the off path and saves false.
                            facebookSwitch.isChecked = false
                        }
                    }

                    override fun onCancel() {
                        Timber.d("FB publish permission: onCancel")
                        facebookSwitch.isChecked = false
                    }

                    override fun onError(error: FacebookException) {
                        Timber.d("FB publish permission: onError")
                        facebookSwitch.isChecked = false
                    }
                }

                // A new callback is registered on the same callbackManager each time the switch is
                // turned on without permission.
                LoginManager.getInstance().registerCallback(callbackManager, callback)
                LoginManager.getInstance().setDefaultAudience(DefaultAudience.EVERYONE)
                        .logInWithPublishPermissions(this, listOf("publish_actions"))
            }
        } else {
            UserSettings.setCheckInPostToFacebook(false)
        }
    }

    private fun hasFbPublishPermission(): Boolean {
        val accessToken = AccessToken.getCurrentAccessToken()
        // The permission counts only when a current access token exists and its permission set
        // contains "publish_actions".
        val hasPermission = accessToken != null && accessToken.permissions.contains("publish_actions")

        if (hasPermission) {
            Timber.d("Has publish permission. FB user: ${accessToken?.userId}")
        } else {
            Timber.d("No publish permission.")
        }

        return hasPermission
    }

    companion object {

        /**
         * Opens the screen without the celebration extra, so onCreate reads it as false.
         */
        fun openActivity(context: Context, shop: Shop) {
            val intent = Intent(context, CheckInPostActivity::class.java)
            intent.putExtra("obj_shop", Shop.toString(shop))
            context.startActivity(intent)
        }

        fun openActivity(context: Context, shop: Shop, showCelebration: Boolean) {
            val intent = Intent(context, CheckInPostActivity::class.java)
            intent.putExtra("obj_shop", Shop.toString(shop))
            intent.putExtra("show_celebration", showCelebration)
            context.startActivity(intent)
        }
    }
}
