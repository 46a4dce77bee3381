/*
 * Shows a place as a row with its name and an optional Base64-encoded picture, and turns a tap on
 * the name into a details screen. On click, the place type picks one of four APIs, and the
 * response JSON is built into the matching model and handed to that type's details activity. A
 * single isLoading flag, shared by all four branches, blocks new requests until the running one
 * succeeds or fails. Types other than the four listed do nothing.
 */
package com.renronix.viewmodels

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.android.volley.Response
import com.renronix.R
import com.renronix.models.Hotel
import com.renronix.models.Market
import com.renronix.models.Mosque
import com.renronix.models.Place
import com.renronix.models.Shop
import com.renronix.networking.HotelAPI
import com.renronix.networking.MarketAPI
import com.renronix.networking.MosqueAPI
import com.renronix.networking.ShopAPI
import com.renronix.screens.HotelDetailsActivity
import com.renronix.screens.MarketDetailsActivity
import com.renronix.screens.MosqueDetailsActivity
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.ImageUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import org.json.JSONObject

class ImageTitleViewModel(place: Place, context: Context) : EpoxyModelWithHolder<ImageTitleViewModel.ViewHolder>() {
	private val title: String = place.name
	private val base64Image: String? = place.base64Photo

	// Loads the place's details by its type and opens the matching details screen
	private val clickListener = View.OnClickListener {
		// The type strings are matched exactly and case-sensitively. Each branch sets isLoading
		// first, so at most one request starts per click even if a later check would also pass.
		if (place.type == "Restaurant" && !isLoading){
			isLoading = true
			ShopAPI.Show(place.id.toString(), UserSettings.getUserId(),
					Response.Listener { json: JSONObject? ->
						val shop = Shop(json)

						ShopDetailsActivity.open(context, shop)
						isLoading = false
					},
					Response.ErrorListener {
						isLoading = false
					}).start()
		}
		if (place.type == "Mosque" && !isLoading){
			isLoading = true
			// Unlike the other three calls, the mosque lookup passes the id unconverted and sends
			// no user id.
			MosqueAPI.Show(place.id,
					Response.Listener { json: JSONObject? ->
						val mosque = Mosque(json)

						MosqueDetailsActivity.open(context, mosque)
						isLoading = false
					},
					Response.ErrorListener {
						isLoading = false
					}).start()
		}
		if (place.type == "Hotel" && !isLoading){
			isLoading = true
			HotelAPI.Show(place.id.toString(), UserSettings.getUserId(),
					Response.Listener { json: JSONObject? ->
						val hotel = Hotel(json)

						HotelDetailsActivity.open(context, hotel)
						isLoading = false
					},
					Response.ErrorListener {
						isLoading = false
					}).start()
		}
		if (place.type == "Supermarket" && !isLoading){
			isLoading = true
			MarketAPI.Show(place.id.toString(), UserSettings.getUserId(),
					Response.Listener { json: JSONObject? ->
						val market = Market(json)

						MarketDetailsActivity.open(context, market)
						isLoading = false
					},
					Response.ErrorListener {
						isLoading = false
					}).start()
		}
	}

	/**
	 * This flag is read only when a click runs, so declaring it after clickListener works. Both
	 * the success and error listeners reset it, so a failed request does not block later taps.
	 */
	private var isLoading: Boolean = false

	override fun bind(holder: ViewHolder) {
		holder.titleTextView.text = title
		holder.titleTextView.setOnClickListener(clickListener)
		// Clears the image left from an earlier binding of a recycled holder, so a place with no
		// usable picture shows an empty view rather than another place's photo.
		holder.imageView.setImageDrawable(null)

		when {
			// The image is set only when the string is valid and decodes to a bitmap. Otherwise
			// the view is left empty.
			StringUtils.isValid(base64Image) -> {
				val bitmap = ImageUtils.getBitmapFromBase64(base64Image)
				if (bitmap != null) {
					holder.imageView.setImageBitmap(bitmap)
				}
			}
		}
	}

	override fun getDefaultLayout(): Int {
		return R.layout.viewmodel_image_title
	}

	override fun createNewHolder(): ViewHolder {
		return ViewHolder()
	}

	class ViewHolder : NewBaseEpoxyHolder() {
		val titleTextView: TextView by bind(R.id.text_title)
		val imageView: ImageView by bind(R.id.image_view)
	}
}
