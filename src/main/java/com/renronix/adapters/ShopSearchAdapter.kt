/*
 * Fills the rows of a shop search list from `Shop` items: it inflates `item_shop_search` once per
 * recycled row and keeps a `ViewHolder` in the view's tag. `getView` then writes the text fields,
 * shows or hides optional sections, and sets click handlers that open shop details or the photo
 * viewer. Rows are reused by the list, so the visibility of each section is set on both paths of
 * its check, and click listeners are set again for the current shop. `getHalalStatus` supplies the
 * dietary label, and `populateImage` loads each thumbnail.
 */
package com.renronix.adapters

import android.app.Activity
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.HighlightsType
import com.renronix.models.Photo
import com.renronix.models.Shop
import com.renronix.models.Shop.HalalStatus
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.ImageUtils
import com.renronix.utils.LocationUtils
import com.renronix.utils.SearchUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.Utils
import com.renronix.viewmodels.NewBaseEpoxyHolder
import com.renronix.widgets.photoviewer.PhotoViewerActivity

/**
 * The items are typed `Any`, but `getView` casts every item to `Shop`.
 */
class ShopSearchAdapter(private val activity: Activity, objects: ArrayList<Any>) : ArrayAdapter<Any>(activity, 0, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // A non-`Shop` item at this position would throw `ClassCastException` here.
        val shop = getItem(position) as Shop
        var view = convertView

        val viewHolder: ViewHolder

        if (view == null) {
            val inflater = LayoutInflater.from(activity)
            view = inflater.inflate(R.layout.item_shop_search, parent, false)
            viewHolder = ViewHolder(view)
            // The holder is stored in the tag so that the recycled-view branch below can get it
            // back without looking the child views up again.
            view!!.tag = viewHolder
        } else {
            // The cast relies on every `convertView` having been inflated by the branch above.
            viewHolder = view.tag as ViewHolder
        }

        viewHolder.shopNameTextView.text = shop.name
        if (shop.permanentlyClosed) {
            viewHolder.shopStatusTextView.visibility = View.VISIBLE
        } else {
            viewHolder.shopStatusTextView.visibility = View.GONE
        }
        val shopAddress = shop.simpleAddress
        // When there is no simple address, the row falls back to the city plus the country name
        // resolved from `shop.country`.
        if (shopAddress.isEmpty()) {
            viewHolder.shopAddressTextView.text = shop.city + ", " + LocationUtils.getCountryNameByCode(activity, shop.country)
        } else {
            viewHolder.shopAddressTextView.text = shop.simpleAddress
        }

        // Distance is shown only when `SearchUtils` has a user coordinate. Otherwise the distance
        // text is hidden.
        if (SearchUtils.getUserCoordinate() != null) {
            val location = Location("shop_location")
            location.latitude = shop.coordinate.latitude
            location.longitude = shop.coordinate.longitude
            // `Location.distanceTo` returns meters, so the check below treats anything beyond
            // 100,000 m (100 km) as far. For example, 150,000 shows "Over 100km", while 2,500 goes
            // to `Utils.formatDistance`.
            val distance = SearchUtils.getUserCoordinate()!!.distanceTo(location)
            var distanceStr = ""
            if (distance > 100000) {
                distanceStr = "Over 100km"
            } else {
                distanceStr = Utils.formatDistance(distance)
            }
            viewHolder.shopDistanceTextView.visibility = View.VISIBLE
            viewHolder.shopDistanceTextView.text = distanceStr
        } else {
            viewHolder.shopDistanceTextView.visibility = View.GONE
        }

        val genres = shop.genres
        if (genres != null) {
            viewHolder.shopGenreLayout.visibility = View.VISIBLE
            viewHolder.shopGenreTextView.text = genres
        } else {
            viewHolder.shopGenreLayout.visibility = View.GONE
        }

        // An empty label from `getHalalStatus`, meaning there is no halal info or no status, hides
        // the whole halal row.
        val halalStatus = getHalalStatus(shop)
        if (halalStatus.isNotEmpty()) {
            viewHolder.shopHalalStatusLayout.visibility = View.VISIBLE
            viewHolder.shopHalalStatusTextView.text = halalStatus
        } else {
            viewHolder.shopHalalStatusLayout.visibility = View.GONE
        }

        val budget = shop.getBudget()
        if (budget != null) {
            viewHolder.shopBudgetLayout.visibility = View.VISIBLE
            // The budget text is the literal "~" followed by `currency` and `average` joined with
            // no separator.
            viewHolder.shopBudgetTextView.text = "~" + budget.currency + budget.average
        } else {
            viewHolder.shopBudgetLayout.visibility = View.GONE
        }

        val statsDescription = shop.getCountDescription(false)
        if (statsDescription.isNotEmpty()) {
            viewHolder.shopStatsLayout.visibility = View.VISIBLE
            viewHolder.shopStatsTextView.text = statsDescription
        } else {
            viewHolder.shopStatsLayout.visibility = View.GONE
        }

        val highlights = shop.highlights
        // Highlights are shown wrapped in double quotes, unless they are absent, their text is
        // empty, or their type is `ALERT`.
        if (highlights != null && highlights.text.isNotEmpty() && highlights.type != HighlightsType.ALERT) {
            viewHolder.shopHighlightsTextView.visibility = View.VISIBLE
            val text = highlights.text
            viewHolder.shopHighlightsTextView.text = "\"" + text + "\""
        } else {
            viewHolder.shopHighlightsTextView.visibility = View.GONE
        }

        // The listener is replaced on every bind, so a recycled row opens the shop it currently
        // shows.
        viewHolder.backgroundView.setOnClickListener {
            ShopDetailsActivity.open(context, shop)
        }

        // The photo block is hidden entirely when the shop has neither menu photos nor shop
        // photos.
        if (shop.menuPhotos.size > 0 || shop.shopPhotos.size > 0) {
            viewHolder.reviewImagesTitleContainer.visibility = View.VISIBLE
            viewHolder.reviewImagesContainer.visibility = View.VISIBLE

            // Menu Photo
            if (shop.menuPhotos.size > 0) {
                viewHolder.menuImageTitle.visibility = View.VISIBLE
                viewHolder.menuImageLayout.visibility = View.VISIBLE
                populateImage(shop.menuPhotos[0], viewHolder.menuImage)

                // With more than one menu photo, the first thumbnail carries a "+N" overlay, where
                // N = `shopMenuPhotoCount - 1`. For example, 5 shows "+4". A tap then opens the
                // photo grid limited to the `MENU` type. With only one menu photo, a tap opens
                // that photo alone in the pager.
                if (shop.shopMenuPhotoCount > 1) {
                    viewHolder.menuImageOverlay.visibility = View.VISIBLE
                    viewHolder.menuImageText.visibility = View.VISIBLE
                    viewHolder.menuImageText.text = "+" + (shop.shopMenuPhotoCount - 1)

                    viewHolder.menuImage.setOnClickListener {
                        val photoTypes = ArrayList<String>()
                        photoTypes.add(PhotoViewerActivity.MENU)
                        PhotoViewerActivity.openShopPhotoGridActivity(activity, shop, photoTypes, PhotoViewerActivity.MENU)
                    }
                } else {
                    viewHolder.menuImageOverlay.visibility = View.GONE
                    viewHolder.menuImageText.visibility = View.GONE

                    viewHolder.menuImage.setOnClickListener {
                        PhotoViewerActivity.openPagerActivity(activity, shop.menuPhotos[0], false)
                    }
                }
            } else {
                viewHolder.menuImageTitle.visibility = View.GONE
                viewHolder.menuImageLayout.visibility = View.GONE
            }

            // Photos
            if (shop.shopPhotos.size > 0) {
                viewHolder.photoImage1Title.visibility = View.VISIBLE
                populateImage(shop.shopPhotos[0], viewHolder.photoImage1)
                viewHolder.photoImage1.setOnClickListener {
                    PhotoViewerActivity.openPagerActivity(activity, shop.shopPhotos[0], false)
                }
            } else {
                // Hiding `photoImage1` is needed because `populateImage` may have made it visible
                // for a previous shop in this row.
                viewHolder.photoImage1.visibility = View.GONE
                viewHolder.photoImage1Title.visibility = View.GONE
            }

            if (shop.shopPhotos.size > 1) {
                populateImage(shop.shopPhotos[1], viewHolder.photoImage2)
                viewHolder.photoImage2.setOnClickListener {
                    PhotoViewerActivity.openPagerActivity(activity, shop.shopPhotos[1], false)
                }
            } else {
                viewHolder.photoImage2.visibility = View.GONE
            }

            // The extra slot is filled only when there are at least four loaded shop photos and no
            // menu photos. In that case `shopPhotos[2]` goes here and `shopPhotos[3]` moves to the
            // third slot below.
            if (shop.shopPhotos.size > 3 && shop.menuPhotos.size == 0) {
                populateImage(shop.shopPhotos[2], viewHolder.photoImageExtra)
                viewHolder.photoImageExtra.setOnClickListener {
                    PhotoViewerActivity.openPagerActivity(activity, shop.shopPhotos[2], false)
                }
            } else {
                viewHolder.photoImageExtra.visibility = View.GONE
            }

            // The third slot needs at least three loaded shop photos. Which photo it shows follows
            // the same condition as the extra slot, so the two slots never show the same photo.
            if (shop.shopPhotos.size > 2) {
                viewHolder.photoImage3Layout.visibility = View.VISIBLE

                if (shop.shopPhotos.size > 3 && shop.menuPhotos.size == 0) {
                    populateImage(shop.shopPhotos[3], viewHolder.photoImage3)
                } else {
                    populateImage(shop.shopPhotos[2], viewHolder.photoImage3)
                }

                // When the total `shopPhotoCount` exceeds three, the third slot becomes a "+N"
                // tile that opens the grid for all photo types.
                if (shop.shopPhotoCount > 3) {
                    viewHolder.photoImage3.setOnClickListener {
                        val photoTypes = ArrayList<String>()
                        // Each entry pairs a photo type (`first`) with its count (`second`). Only
                        // types with a positive count are passed to the grid.
                        for (photoType in shop.shopPhotoTypeCounts) {
                            if (photoType.second > 0) {
                                photoTypes.add(photoType.first)
                            }
                        }
                        PhotoViewerActivity.openShopPhotoGridActivity(activity, shop, photoTypes, PhotoViewerActivity.ALL)
                    }
                    viewHolder.photoImage3Overlay.visibility = View.VISIBLE
                    viewHolder.photoImage3Text.visibility = View.VISIBLE

                    // When the extra slot is used, four photos are visible, so N = `shopPhotoCount
                    // - 4`. For example, 10 shows "+6". Otherwise three are visible, so N =
                    // `shopPhotoCount - 3`, and 10 shows "+7".
                    if (shop.shopPhotos.size > 3 && shop.menuPhotos.size == 0) {
                        viewHolder.photoImage3Text.text = "+" + (shop.shopPhotoCount - 4)
                        // With exactly four photos, all of them are on screen. The overlay is
                        // dropped, and this listener replaces the grid listener set above, so a
                        // tap opens `shopPhotos[3]` alone.
                        if (shop.shopPhotoCount == 4) {
                            viewHolder.photoImage3Overlay.visibility = View.GONE
                            viewHolder.photoImage3Text.visibility = View.GONE

                            viewHolder.photoImage3.setOnClickListener {
                                PhotoViewerActivity.openPagerActivity(activity, shop.shopPhotos[3], false)
                            }
                        }
                    } else {
                        viewHolder.photoImage3Text.text = "+" + (shop.shopPhotoCount - 3)
                    }
                } else {
                    // With three or fewer photos in total, the third slot is a plain thumbnail of
                    // `shopPhotos[2]` with no overlay.
                    viewHolder.photoImage3Overlay.visibility = View.GONE
                    viewHolder.photoImage3Text.visibility = View.GONE
                    viewHolder.photoImage3.setOnClickListener {
                        PhotoViewerActivity.openPagerActivity(activity, shop.shopPhotos[2], false)
                    }
                }
            } else {
                viewHolder.photoImage3Layout.visibility = View.GONE
            }
        } else {
            viewHolder.reviewImagesTitleContainer.visibility = View.GONE
            viewHolder.reviewImagesContainer.visibility = View.GONE
        }

        return view
    }

    /**
     * Maps the shop's halal info to a display label. It returns an empty string when the info or
     * its status is null, and "Others" for any status not matched below.
     */
    private fun getHalalStatus(shop: Shop): String {
        var label = ""
        val halalInfo = shop.getHalalInfo()
        if (halalInfo != null && halalInfo.status != null) {
            label = "Others"
            when (halalInfo.status) {
                HalalStatus.HALAL_CERTIFIED -> label = "Halal Certified"
                HalalStatus.HALAL -> label = "Halal"
                HalalStatus.HALAL_FRIENDLY -> label = "Halal Friendly"
                HalalStatus.VEGETARIAN -> label = "Vegetarian"
                HalalStatus.VEGAN -> label = "Vegan"
                HalalStatus.VEGAN_FRIENDLY -> label = "Vegan Friendly"
            }
        }
        return label
    }

    /**
     * Loads the photo URL into the drawee, passing 240 to `ImageUtils.setDraweeImage`, and makes
     * it visible. For a URL that `StringUtils.isValid` rejects, the view becomes `INVISIBLE`
     * rather than `GONE`, so it keeps its space in the layout.
     */
    private fun populateImage(photo: Photo, imageView: SimpleDraweeView) {
        val url = photo.url
        if (StringUtils.isValid(url)) {
            ImageUtils.setDraweeImage(imageView, url, 240)
            imageView.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.INVISIBLE
        }
    }

    /**
     * Holds the row's child views for reuse across binds. Each field is a property delegate
     * created by `bind` from `NewBaseEpoxyHolder` with a layout id from `item_shop_search`.
     */
    class ViewHolder(view: View) : NewBaseEpoxyHolder() {

        /**
         * Keeps the row view that was passed in at construction.
         */
        internal var view = view

        val shopNameTextView: TextView by bind(R.id.text_shop_name)
        val shopStatusTextView: TextView by bind(R.id.text_shop_status)
        val shopAddressTextView: TextView by bind(R.id.text_shop_address)
        val shopDistanceTextView: TextView by bind(R.id.text_shop_distance)

        val shopGenreLayout: RelativeLayout by bind(R.id.text_shop_genre_layout)
        val shopGenreTextView: TextView by bind(R.id.text_shop_genre)
        val shopHalalStatusLayout: RelativeLayout by bind(R.id.text_shop_halal_status_layout)
        val shopHalalStatusTextView: TextView by bind(R.id.text_shop_halal_status)
        val shopBudgetLayout: RelativeLayout by bind(R.id.text_shop_budget_layout)
        val shopBudgetTextView: TextView by bind(R.id.text_shop_budget)
        val shopStatsLayout: RelativeLayout by bind(R.id.text_shop_stats_layout)
        val shopStatsTextView: TextView by bind(R.id.text_shop_stats)
        val shopHighlightsTextView: TextView by bind(R.id.shop_highlights)

        val backgroundView: LinearLayout by bind(R.id.layout_shop_info)
        val menuImageTitle: TextView by bind(R.id.image_menu_title)
        val menuImageLayout: FrameLayout by bind(R.id.image_menu_layout)
        val menuImage: SimpleDraweeView by bind(R.id.image_menu)
        val menuImageOverlay: View by bind(R.id.image_menu_overlay)
        val menuImageText: TextView by bind(R.id.image_menu_text)

        val photoImage1Title: TextView by bind(R.id.image_photo1_title)
        val photoImage1: SimpleDraweeView by bind(R.id.image_photo_1)
        val photoImage2: SimpleDraweeView by bind(R.id.image_photo_2)
        val photoImageExtra: SimpleDraweeView by bind(R.id.image_photo_extra)
        val photoImage3Layout: FrameLayout by bind(R.id.image_photo_3_layout)
        val photoImage3: SimpleDraweeView by bind(R.id.image_photo_3)
        val photoImage3Overlay: View by bind(R.id.image_photo_3_overlay)
        val photoImage3Text: TextView by bind(R.id.image_photo_3_text)

        /**
         * The photo container and its title row are shown and hidden together by `getView`.
         */
        val reviewImagesContainer: View by bind(R.id.container_shop_images)
        val reviewImagesTitleContainer: View by bind(R.id.container_shop_images_title)
    }
}
