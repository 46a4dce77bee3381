/*
 * Renders one shop row in a search result list as an Epoxy model, filling a reusable ViewHolder
 * from a single Shop. bind walks the shop data section by section (name, status, address,
 * distance, genre, dietary status, budget, stats, highlights, ad styling, photos) and sets each
 * section's visibility in both branches, so a reused holder does not keep the previous shop's
 * state. Click handlers capture the activity and shop and open either the details screen or the
 * photo viewer. The two halal helpers map the same status to a label and a drawable, and
 * populateImage loads one photo into a Drawee view.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.location.Location
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.HighlightsType
import com.renronix.models.Photo
import com.renronix.models.Shop
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.ImageUtils
import com.renronix.utils.LocationUtils
import com.renronix.utils.SearchUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.photoviewer.PhotoViewerActivity

/**
 * The activity supplies colors, country names and the context for launching screens, and index is
 * shown as a prefix to the name, so index 3 with name "Sora" displays "3. Sora".
 */
class ShopSearchViewModel(private val activity: Activity,
                          private val shop: Shop,
                          private val index: Int) : EpoxyModelWithHolder<ShopSearchViewModel.ViewHolder>() {

    /**
     * Each section that can be hidden is set to VISIBLE or GONE on every pass, because Epoxy can
     * hand this holder a view last bound to another shop.
     */
    override fun bind(holder: ViewHolder) {
        holder.shopNameTextView.text = "$index. ${shop.name}"
        if (shop.permanentlyClosed) {
            holder.shopStatusTextView.visibility = View.VISIBLE
        } else {
            holder.shopStatusTextView.visibility = View.GONE
        }

        // When simpleAddress is empty the row falls back to city plus a country name looked up
        // from the country code, giving text such as "Osaka, " followed by that name.
        if (shop.simpleAddress.isEmpty()) {
            holder.shopAddressTextView.text = shop.city + ", " +
                    LocationUtils.getCountryNameByCode(activity, shop.country)
        } else {
            holder.shopAddressTextView.text = shop.simpleAddress
        }

        // display shop distance if user's coordinate is available
        if (SearchUtils.getUserCoordinate() != null) {
            // The provider string only labels the Location object; only its latitude and longitude
            // matter for distanceTo.
            val shopLocation = Location("shop_location")
            shopLocation.latitude = shop.coordinate.getLatitude()
            shopLocation.longitude = shop.coordinate.getLongitude()
            // getUserCoordinate is called again here, so the !! relies on it still being non-null
            // after the check above.
            val distance = SearchUtils.getUserCoordinate()!!.distanceTo(shopLocation)
            var distanceString = ""
            // distanceTo returns meters, so a result of 150000 shows "Over 100km", while 2500 is
            // passed to Utils.formatDistance.
            if (distance > 100000) {
                distanceString = "Over 100km"
            } else {
                distanceString = Utils.formatDistance(distance)
            }
            holder.shopDistanceTextView.visibility = View.VISIBLE
            holder.shopDistanceTextView.text = distanceString
        } else {
            holder.shopDistanceTextView.visibility = View.GONE
        }

        // display shop genres
        val genreName = shop.getGenres()

        if (genreName != null) {
            holder.shopGenreLayout.visibility = View.VISIBLE
            holder.shopGenreTextView.text = genreName
        } else {
            holder.shopGenreLayout.visibility = View.GONE
        }

        // display shop halal status
        val halalStatus = getHalalStatus(shop)

        // A result of 0 means no drawable, which happens when there is no halal info, the status
        // is null, or the status is not one of the six mapped values.
        if (getHalalStatusImage(shop) != 0) {
            holder.shopHalalStatusImageView.visibility = View.VISIBLE
            holder.shopHalalStatusImageView.setImageResource(getHalalStatusImage(shop))
        } else {
            holder.shopHalalStatusImageView.visibility = View.GONE
        }

        // The label is empty only when halal info or its status is missing, so an unmapped status
        // shows the text "Others" with the icon hidden.
        if (halalStatus.isNotEmpty()) {
            holder.shopHalalStatusLayout.visibility = View.VISIBLE
            holder.shopHalalStatusTextView.text = halalStatus
        } else {
            holder.shopHalalStatusLayout.visibility = View.GONE
        }

        // display shop budget
        val budget = shop.getBudget()

        if (budget != null) {
            holder.shopBudgetLayout.visibility = View.VISIBLE
            // Currency and average are concatenated directly after a tilde, so currency "$" with
            // average 20 gives "~$20".
            val budgetString = "~" + budget.currency + budget.average
            holder.shopBudgetTextView.text = budgetString
        } else {
            holder.shopBudgetLayout.visibility = View.GONE
        }

        // display shop stats
        val shopStats = shop.getCountDescription(false)

        if (shopStats.isNotEmpty()) {
            holder.shopStatsLayout.visibility = View.VISIBLE
            holder.shopStatsTextView.text = shopStats
        } else {
            holder.shopStatsLayout.visibility = View.GONE
        }

        val highlights = shop.getHighlights()

        // display shop highlights
        if (highlights != null && highlights.text.isNotEmpty() &&
                highlights.type != HighlightsType.ALERT) {
            holder.shopHighlightsTextView.visibility = View.VISIBLE
            val highlightsText = highlights.text
            holder.shopHighlightsTextView.text = "\"" + highlightsText + "\""
        } else {
            holder.shopHighlightsTextView.visibility = View.GONE
        }

        // display Ads tag and different color for promoted shops
        if (shop.promoted) {
            holder.background.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_shop_ad))
            holder.adsTag.visibility = View.VISIBLE
        } else {
            holder.background.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
            holder.adsTag.visibility = View.GONE
        }

        // open shop details page when clicked
        holder.backgroundView.setOnClickListener {
            UserSettings.setFinishState(false)
            ShopDetailsActivity.open(activity, shop)
        }

        // display photos
        if (shop.menuPhotos.size <= 0 && shop.shopPhotos.size <= 0) {
            holder.reviewImagesTitleContainer.visibility = View.GONE
            holder.reviewImagesContainer.visibility = View.GONE
        } else {
            holder.reviewImagesTitleContainer.visibility = View.VISIBLE
            holder.reviewImagesContainer.visibility = View.VISIBLE

            if (shop.menuPhotos.size > 0) {
                holder.menuImageTitle.visibility = View.VISIBLE
                holder.menuImageLayout.visibility = View.VISIBLE

                populateImage(shop.menuPhotos[0], holder.menuImage)

                // The overlay count comes from getShopMenuPhotoCount rather than the loaded list
                // size, so a count of 5 shows "+4" and a tap opens the grid limited to MENU; with
                // one photo a tap opens that photo in the pager.
                if (shop.getShopMenuPhotoCount().toInt() > 1) {
                    holder.menuImageOverlay.visibility = View.VISIBLE
                    holder.menuImageText.visibility = View.VISIBLE
                    holder.menuImageText.text = "+" + (shop.getShopMenuPhotoCount().toInt() - 1)
                    holder.menuImage.setOnClickListener {
                        var photoTypes = ArrayList<String>()
                        photoTypes.add(PhotoViewerActivity.MENU)
                        UserSettings.setFinishState(false)
                        PhotoViewerActivity.openShopPhotoGridActivity(activity, shop,
                                photoTypes, PhotoViewerActivity.MENU)
                    }
                } else {
                    holder.menuImageOverlay.visibility = View.GONE
                    holder.menuImageText.visibility = View.GONE
                    holder.menuImage.setOnClickListener {
                        UserSettings.setFinishState(false)
                        PhotoViewerActivity.openPagerActivity(activity, shop.menuPhotos[0], false)
                    }
                }
            } else {
                holder.menuImageTitle.visibility = View.GONE
                holder.menuImageLayout.visibility = View.GONE
            }

            // The else branch hides photoImage1, while the visible case relies on populateImage,
            // which also turns it INVISIBLE when the URL is not valid.
            if (shop.shopPhotos.size > 0) {
                holder.photoImage1Title.visibility = View.VISIBLE
                populateImage(shop.shopPhotos[0], holder.photoImage1)
                holder.photoImage1.setOnClickListener {
                    UserSettings.setFinishState(false)
                    PhotoViewerActivity.openPagerActivity(activity, shop.shopPhotos[0], false)
                }
            } else {
                holder.photoImage1.visibility = View.GONE
                holder.photoImage1Title.visibility = View.GONE
            }

            if (shop.shopPhotos.size > 1) {
                populateImage(shop.shopPhotos[1], holder.photoImage2)
                holder.photoImage2.setOnClickListener {
                    UserSettings.setFinishState(false)
                    PhotoViewerActivity.openPagerActivity(activity, shop.shopPhotos[1], false)
                }
            } else {
                holder.photoImage2.visibility = View.GONE
            }

            // With no menu photos and at least four loaded shop photos, the extra slot shows the
            // third photo and slot 3 shows the fourth. Otherwise slot 3 shows the third photo and
            // the extra slot is hidden.
            if (shop.shopPhotos.size > 3 && shop.menuPhotos.size == 0) {
                populateImage(shop.shopPhotos[2], holder.photoImageExtra)
                holder.photoImageExtra.setOnClickListener {
                    UserSettings.setFinishState(false)
                    PhotoViewerActivity.openPagerActivity(activity, shop.shopPhotos[2], false)
                }
            } else {
                holder.photoImageExtra.visibility = View.GONE
            }

            if (shop.shopPhotos.size > 2) {
                holder.photoImage3Layout.visibility = View.VISIBLE

                // This repeats the condition used for the extra slot above, so slot 3 never
                // duplicates the photo shown there.
                if (shop.shopPhotos.size > 3 && shop.menuPhotos.size == 0) {
                    populateImage(shop.shopPhotos[3], holder.photoImage3)
                } else {
                    populateImage(shop.shopPhotos[2], holder.photoImage3)
                }

                // The overlay count uses the total from getShopPhotoCount. In the four-slot layout
                // it subtracts 4, so a total of 7 gives "+3". In the three-slot layout it
                // subtracts 3, so 7 gives "+4".
                if (shop.getShopPhotoCount().toInt() > 3) {
                    holder.photoImage3.setOnClickListener {
                        val photoTypes = ArrayList<String>()

                        // collect the photo types that have at least one photo
                        for (shopPhotoTypeCount in shop.getShopPhotoTypeCounts()) {
                            if ((shopPhotoTypeCount.second as Number).toInt() > 0) {
                                photoTypes.add(shopPhotoTypeCount.first)
                            }
                        }

                        UserSettings.setFinishState(false)
                        PhotoViewerActivity.openShopPhotoGridActivity(activity, shop,
                                photoTypes, PhotoViewerActivity.ALL)
                    }
                    holder.photoImage3Overlay.visibility = View.VISIBLE
                    holder.photoImage3Text.visibility = View.VISIBLE
                    if (shop.shopPhotos.size > 3 && shop.menuPhotos.size == 0) {
                        holder.photoImage3Text.text = "+" + (shop.getShopPhotoCount().toInt() - 4)

                        // A total of exactly 4 with all four shown leaves nothing hidden, so the
                        // overlay is removed and this listener replaces the grid listener set
                        // above. It must therefore run after that assignment.
                        if (shop.getShopPhotoCount() != null &&
                                shop.getShopPhotoCount().toInt() == 4) {
                            holder.photoImage3Overlay.visibility = View.GONE
                            holder.photoImage3Text.visibility = View.GONE
                            holder.photoImage3.setOnClickListener {
                                UserSettings.setFinishState(false)
                                PhotoViewerActivity.openPagerActivity(activity, shop.shopPhotos[3], false)
                            }
                        }
                    } else {
                        holder.photoImage3Text.text = "+" + (shop.getShopPhotoCount().toInt() - 3)
                    }
                } else {
                    // With a total of three or fewer, tapping slot 3 opens the third loaded photo
                    // directly in the pager.
                    holder.photoImage3Overlay.visibility = View.GONE
                    holder.photoImage3Text.visibility = View.GONE
                    holder.photoImage3.setOnClickListener {
                        UserSettings.setFinishState(false)
                        PhotoViewerActivity.openPagerActivity(activity, shop.shopPhotos[2], false)
                    }
                }
            } else {
                holder.photoImage3Layout.visibility = View.GONE
            }
        }
    }

    /**
     * Maps the dietary status to a display label: the six known statuses get fixed text, any other
     * non-null status gives "Others", and a missing info object or status gives an empty string,
     * which bind uses to hide the section.
     */
    private fun getHalalStatus(shop: Shop): String {
        if (shop.getHalalInfo() != null && shop.getHalalInfo()?.getStatus() != null) {
            when (shop.getHalalInfo()?.getStatus()) {
                Shop.HalalStatus.HALAL -> return "Halal"
                Shop.HalalStatus.HALAL_CERTIFIED -> return "Halal Certified"
                Shop.HalalStatus.HALAL_FRIENDLY -> return "Halal Friendly"
                Shop.HalalStatus.VEGETARIAN -> return "Vegetarian"
                Shop.HalalStatus.VEGAN -> return "Vegan"
                Shop.HalalStatus.VEGAN_FRIENDLY -> return "Vegan Friendly"
                else -> {}
            }
            return "Others"
        }
        return ""
    }

    /**
     * Parallel to getHalalStatus but returns a drawable resource, with 0 for anything unmapped. A
     * status added to one helper needs adding to the other, or the label and icon disagree.
     */
    private fun getHalalStatusImage(shop: Shop): Int {
        if (shop.getHalalInfo() != null && shop.getHalalInfo()?.getStatus() != null) {
            when (shop.getHalalInfo()?.getStatus()) {
                Shop.HalalStatus.HALAL -> return R.drawable.ic_halal
                Shop.HalalStatus.HALAL_CERTIFIED -> return R.drawable.ic_halal_certified
                Shop.HalalStatus.HALAL_FRIENDLY -> return R.drawable.ic_halal_friendly
                Shop.HalalStatus.VEGETARIAN -> return R.drawable.ic_vegetarian
                Shop.HalalStatus.VEGAN -> return R.drawable.ic_vegan
                Shop.HalalStatus.VEGAN_FRIENDLY -> return R.drawable.ic_vegan_friendly
                else -> return 0
            }
        }

        return 0
    }

    /**
     * A valid URL is loaded at the size argument 240 and made visible. Otherwise the view becomes
     * INVISIBLE rather than GONE, so it keeps its place in the layout.
     */
    private fun populateImage(photo: Photo, imageView: SimpleDraweeView) {
        if (StringUtils.isValid(photo.url)) {
            ImageUtils.setDraweeImage(imageView, photo.url, 240)
            imageView.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.INVISIBLE
        }
    }

    /**
     * Epoxy calls this to build a holder for the layout returned by getDefaultLayout.
     */
    override fun createNewHolder(): ViewHolder {
        return ViewHolder()
    }

    /**
     * The holder's bind ids must all exist in this layout.
     */
    override fun getDefaultLayout(): Int {
        return R.layout.view_model_shop_search
    }

    /**
     * Each property resolves a view id from view_model_shop_search through the bind delegate of
     * NewBaseEpoxyHolder.
     */
    class ViewHolder : NewBaseEpoxyHolder() {
        val background by bind<LinearLayout>(R.id.search_background)
        val adsTag by bind<TextView>(R.id.ads_tag)
        val shopNameTextView by bind<TextView>(R.id.text_shop_name)
        val shopStatusTextView by bind<TextView>(R.id.text_shop_status)
        val shopAddressTextView by bind<TextView>(R.id.text_shop_address)
        val shopDistanceTextView by bind<TextView>(R.id.text_shop_distance)
        val shopGenreLayout by bind<RelativeLayout>(R.id.text_shop_genre_layout)
        val shopGenreTextView by bind<TextView>(R.id.text_shop_genre)
        val shopHalalStatusLayout by bind<RelativeLayout>(R.id.text_shop_halal_status_layout)
        val shopHalalStatusImageView by bind<ImageView>(R.id.image_shop_halal_status)
        val shopHalalStatusTextView by bind<TextView>(R.id.text_shop_halal_status)
        val shopBudgetLayout by bind<RelativeLayout>(R.id.text_shop_budget_layout)
        val shopBudgetTextView by bind<TextView>(R.id.text_shop_budget)
        val shopStatsLayout by bind<RelativeLayout>(R.id.text_shop_stats_layout)
        val shopStatsTextView by bind<TextView>(R.id.text_shop_stats)
        val shopHighlightsTextView by bind<TextView>(R.id.shop_highlights)
        /**
         * backgroundView is the click target for opening details, while background above is the
         * view recolored for promoted shops.
         */
        val backgroundView by bind<LinearLayout>(R.id.layout_shop_info)
        val menuImageTitle by bind<TextView>(R.id.image_menu_title)
        val menuImageLayout by bind<FrameLayout>(R.id.image_menu_layout)
        val menuImage by bind<SimpleDraweeView>(R.id.image_menu)
        val menuImageOverlay by bind<View>(R.id.image_menu_overlay)
        val menuImageText by bind<TextView>(R.id.image_menu_text)
        val photoImage1Title by bind<TextView>(R.id.image_photo1_title)
        val photoImage1 by bind<SimpleDraweeView>(R.id.image_photo_1)
        val photoImage2 by bind<SimpleDraweeView>(R.id.image_photo_2)
        val photoImageExtra by bind<SimpleDraweeView>(R.id.image_photo_extra)
        val photoImage3Layout by bind<FrameLayout>(R.id.image_photo_3_layout)
        val photoImage3 by bind<SimpleDraweeView>(R.id.image_photo_3)
        val photoImage3Overlay by bind<View>(R.id.image_photo_3_overlay)
        val photoImage3Text by bind<TextView>(R.id.image_photo_3_text)
        /**
         * These two containers are shown or hidden together as the whole photo section in bind.
         */
        val reviewImagesContainer by bind<View>(R.id.container_shop_images)
        val reviewImagesTitleContainer by bind<View>(R.id.container_shop_images_title)
    }
}
