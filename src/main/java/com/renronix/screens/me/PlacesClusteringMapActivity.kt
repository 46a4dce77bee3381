/*
 * Shows places as clustered photo markers on a Google map and opens shop details when a restaurant
 * marker's info window is tapped. open starts the activity and posts the places as a sticky
 * EventBus event; startDemo, run once the map is ready, removes and uses that event, and the taken
 * event is carried across configuration changes through the non-configuration instance. A
 * ClusterManager built in startDemo takes the map's marker and info-window clicks, reclusters on
 * each camera idle and draws through PlaceRenderer. The isLoading flag stops a second shop request
 * while one is pending.
 */
package com.renronix.screens.me

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.Response
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.renronix.R
import com.renronix.models.Place
import com.renronix.models.Shop
import com.renronix.networking.ShopAPI
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.ImageUtils
import com.renronix.utils.UserSettings
import com.renronix.widgets.BaseMapActivity
import com.renronix.widgets.MultiDrawable

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class PlacesClusteringMapActivity : BaseMapActivity(),
        ClusterManager.OnClusterClickListener<Place>, ClusterManager.OnClusterInfoWindowClickListener<Place>,
        ClusterManager.OnClusterItemClickListener<Place>, ClusterManager.OnClusterItemInfoWindowClickListener<Place> {

    /**
     * True while a shop-detail request is in flight; set in openShop and cleared on either reply.
     */
    private var isLoading: Boolean = false
    private var mClusterManager: ClusterManager<Place>? = null
    private val mPlaces = ArrayList<Place>()
    /**
     * Holds the places event once taken, so it can be handed back across a configuration change.
     */
    private var mPlacesEvent: Places? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read here, since it is gone once the map is ready; a configuration change keeps the places.
        mPlacesEvent = lastCustomNonConfigurationInstance as? Places
        super.onCreate(savedInstanceState)
    }

    /**
     * Hands the taken event to the recreated activity, which reads it in onCreate because the
     * sticky event has already been removed.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? = mPlacesEvent

    /**
     * Zooms the camera to fit every place in the cluster, with 100 px padding around the bounds.
     */
    override fun onClusterClick(cluster: Cluster<Place>): Boolean {
        val builder = LatLngBounds.Builder()
        for (item in cluster.items) {
            builder.include(item.position)
        }
        val bounds = builder.build()
        // Any exception from the camera animation is printed and the camera stays where it is.
        try {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Returning true marks the cluster click as handled.
        return true
    }

    override fun onClusterInfoWindowClick(cluster: Cluster<Place>) {}

    override fun onClusterItemClick(place: Place): Boolean {
        // Returning false lets the map's default marker handling, such as showing the info window,
        // still run.
        return false
    }

    override fun onClusterItemInfoWindowClick(place: Place) {
        // Taps are ignored while a shop request is pending, and only places whose type is exactly
        // "Restaurant" open details.
        if (isLoading) return
        if (place.type == "Restaurant") {
            openShop(place)
        }
    }

    override fun startDemo() {
        // The sticky event is removed on read, so a later launch finds nothing and closes the
        // screen; a configuration change reuses the places kept from before.
        val places = mPlacesEvent ?: EventBus.getDefault().removeStickyEvent(Places::class.java) ?: run {
            finish()
            return
        }
        // Stored so onRetainCustomNonConfigurationInstance can pass it on.
        mPlacesEvent = places

        mPlaces.clear()
        mPlaces.addAll(places.places)
        // An empty list closes the screen, since there is no first place to centre on.
        if (mPlaces.size == 0) {
            finish()
            return
        }

        val map = map
        // The camera starts at zoom 9.5, centred on the first place in the list.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(mPlaces[0].position, 9.5f))

        map.isIndoorEnabled = false

        mClusterManager = ClusterManager(this, map)
        mClusterManager?.let {
            it.setRenderer(PlaceRenderer())
            // The cluster manager becomes the map's marker and info-window listener so it can
            // route clicks to the cluster and item callbacks in this class.
            map.setOnMarkerClickListener(it)
            map.setOnInfoWindowClickListener(it)
            it.setOnClusterClickListener(this)
            it.setOnClusterInfoWindowClickListener(this)
            it.setOnClusterItemClickListener(this)
            it.setOnClusterItemInfoWindowClickListener(this)

            it.clearItems()
            it.addItems(mPlaces)

            val previousCameraPosition = arrayOf<CameraPosition>()
            val cameraChangeListener: GoogleMap.OnCameraIdleListener = object : GoogleMap.OnCameraIdleListener {
                override fun onCameraIdle() {
                    val newCameraPosition: CameraPosition = map.cameraPosition

                    if (previousCameraPosition.isEmpty()) {
                        previousCameraPosition.plus(newCameraPosition)
                    } else if (previousCameraPosition.isNotEmpty() || previousCameraPosition[0].zoom != newCameraPosition.zoom) {
                        //when zoom changed
                        previousCameraPosition[0] = newCameraPosition
                    }

                    // Reclustering after each camera move regroups markers for the new zoom level.
                    mClusterManager!!.cluster()
                }
            }

            map.setOnCameraIdleListener(cameraChangeListener)
        } ?: finish()
    }

    /**
     * Requests the shop by place id for the current user and opens ShopDetailsActivity with a Shop
     * built from the reply.
     */
    private fun openShop(place: Place) {
        isLoading = true

        ShopAPI.Show(place.id.toString(), UserSettings.getUserId(),
                Response.Listener<JSONObject> { response ->
                    ShopDetailsActivity.open(this@PlacesClusteringMapActivity, Shop(
                            response))
                    isLoading = false
                },
                Response.ErrorListener {
                    // Clearing the flag on error as well lets the user tap again after a failed
                    // request.
                    isLoading = false
                }
        ).start()
    }

    /**
     * Draws place photos inside markers (using IconGenerator).
     * When there are multiple places in the cluster, draws multiple photos (using MultiDrawable).
     */
    private inner class PlaceRenderer : DefaultClusterRenderer<Place>(applicationContext, map, mClusterManager) {
        /**
         * Draws single-place markers from the bare ImageView.
         */
        private val mIconGenerator: IconGenerator
        /**
         * Draws cluster markers from the inflated multi_profile layout.
         */
        private val mClusterIconGenerator: IconGenerator
        private val mClusterImageView: ImageView
        private val mClusterTextView: TextView
        private val mImageView: ImageView
        /**
         * Side length in pixels of each marker photo, used for both single and cluster icons.
         */
        private val mDimension: Int

        init {
            mIconGenerator = IconGenerator(applicationContext)
            mClusterIconGenerator = IconGenerator(applicationContext)

            // Inflated with no parent, since the view is only rendered into a bitmap by the icon
            // generator.
            val multiProfile = layoutInflater.inflate(R.layout.multi_profile, null)
            mClusterIconGenerator.setContentView(multiProfile)
            mClusterImageView = multiProfile.findViewById<View>(R.id.image) as ImageView
            mClusterTextView = multiProfile.findViewById<View>(R.id.text) as TextView

            mImageView = ImageView(applicationContext)
            mDimension = resources.getDimension(R.dimen.custom_profile_image).toInt()
            // The single-place image is a square of custom_profile_image size, padded by
            // custom_profile_padding on every side.
            mImageView.layoutParams = ViewGroup.LayoutParams(mDimension, mDimension)
            val padding = resources.getDimension(R.dimen.custom_profile_padding).toInt()
            mImageView.setPadding(padding, padding, padding, padding)
            mIconGenerator.setContentView(mImageView)
        }

        /**
         * One ImageView is shared by every item, so the icon is made right after its bitmap is
         * set.
         */
        override fun onBeforeClusterItemRendered(place: Place?, markerOptions: MarkerOptions?) {
            mImageView.setImageBitmap(ImageUtils.StringToBitMap(place?.base64Photo))
            mImageView.scaleType = ImageView.ScaleType.CENTER_CROP

            val icon = mIconGenerator.makeIcon()
            // The title and snippet fill the info window, and the snippet is the type that
            // onClusterItemInfoWindowClick checks.
            markerOptions?.icon(BitmapDescriptorFactory.fromBitmap(icon))?.title(place?.name)?.snippet(place?.type)
        }

        /**
         * Draws at most four photos, each bounded to an mDimension square, combined into one
         * MultiDrawable; a cluster of 7 uses its first 4 photos and shows the count 7.
         */
        override fun onBeforeClusterRendered(cluster: Cluster<Place>, markerOptions: MarkerOptions) {

            // Draw up to four place photos.
            val profilePhotos = ArrayList<Drawable>(Math.min(4, cluster.size))
            val width = mDimension
            val height = mDimension

            for (place in cluster.items) {
                if (profilePhotos.size == 4) break
                val bitmap = ImageUtils.StringToBitMap(place.base64Photo)
                val photoDrawable: Drawable = BitmapDrawable(this@PlacesClusteringMapActivity.resources, bitmap)
                photoDrawable.setBounds(0, 0, width, height)
                profilePhotos.add(photoDrawable)
            }
            val multiDrawable = MultiDrawable(profilePhotos)
            multiDrawable.setBounds(0, 0, width, height)

            mClusterImageView.setImageDrawable(multiDrawable)
            val text = cluster.items.size.toString()
            mClusterTextView.text = text
            val icon = mClusterIconGenerator.makeIcon(cluster.size.toString())
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon))
        }

        override fun shouldRenderAsCluster(cluster: Cluster<Place>): Boolean {
            // Render as a cluster only when it holds more than one place.
            return cluster.size > 1
        }
    }

    /**
     * Event that carries its own copy of the places list, so later changes to the caller's list do
     * not reach the map.
     */
    private class Places(places: ArrayList<Place>) {
        val places = ArrayList<Place>()

        init {
            places.forEach {
                this.places.add(it)
            }
        }
    }

    companion object {
        /**
         * Starts the activity, then posts the places as a sticky event, which startDemo can still
         * find even though it runs after this method returns.
         */
        fun open(context: Context, places: ArrayList<Place>) {

            val placesEvent = Places(places)

            val intent = Intent(context, PlacesClusteringMapActivity::class.java)
            context.startActivity(intent)

            EventBus.getDefault().postSticky(placesEvent)
        }
    }
}
