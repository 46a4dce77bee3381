/*
 * Renders one full-width row of a curated list inside an Epoxy-driven RecyclerView, filling a
 * reused holder from a shop, hotel, market or mosque. bind chooses what to draw from the stored
 * item. Shops go through insertValue, which fills the closed label, address, distance, halal
 * label, budget, stats, highlights, promotion styling and a photo strip. Hotels, markets and
 * mosques fill name, address, genre and distance, then call resetNonShopRow to hide shop-only
 * parts left over from an earlier bind. Distance appears only when SearchUtils has a user
 * coordinate, and tapping the row opens the details screen that matches the item's class.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.location.Location;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Budget;
import com.renronix.models.Highlights;
import com.renronix.models.HighlightsType;
import com.renronix.models.Hotel;
import com.renronix.models.Market;
import com.renronix.models.Mosque;
import com.renronix.models.Photo;
import com.renronix.models.Place;
import com.renronix.models.Shop;
import com.renronix.screens.HotelDetailsActivity;
import com.renronix.screens.MarketDetailsActivity;
import com.renronix.screens.MosqueDetailsActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.LocationUtils;
import com.renronix.utils.SearchUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.Utils;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.ArrayList;

/**
 * Typed with its own holder class, so Epoxy builds the holder through createNewHolder, lets it
 * look up its views in bindView, and then hands it to bind.
 */
public class CurationItemViewModel extends EpoxyModelWithHolder<CurationItemViewModel.CurationItemViewHolder> {

    /**
     * Context for color lookups, the country-name lookup and for launching the shop details and
     * photo viewer screens from insertValue.
     */
    private Activity mActivity;

    /**
     * Set only by the first constructor, and drawn only when mChecker is true.
     */
    private Shop mShop;

    /**
     * Rebuilt on every hotel or market tap and passed to analytics, so it holds the last place
     * logged from this row.
     */
    private  Place place;

    /**
     * Set only by the second constructor; bind and the click listener test its runtime class
     * against Shop, Hotel, Market and Mosque, and any other class leaves the holder's views as the
     * previous bind left them.
     */
    private Object mObject;

    /**
     * Boxed and defaulting to false, so the second constructor leaves it false while mShop stays
     * null.
     */
    private Boolean mChecker = false;

    /**
     * The shop is drawn only when ShopType is true; with false, bind draws nothing from this model
     * and the holder keeps whatever it last showed.
     */
    public CurationItemViewModel(Activity activity, Shop shop, boolean ShopType) {
        mActivity = activity;
        mShop = shop;
        mChecker = ShopType;
    }

    /**
     * objectType is not stored; the row's kind is decided later from the runtime class of object.
     */
    public CurationItemViewModel(Activity activity, Object object, String objectType) {
        mObject = object;
        mActivity = activity;
    }

    /**
     * Epoxy may hand in a holder that last showed a different item, so each branch below sets
     * hidden states as well as shown ones instead of relying on layout defaults.
     */
    @Override
    public void bind(CurationItemViewHolder holder) {
        // Both the mShop and mObject paths reuse insertValue, so a shop row looks the same
        // whichever constructor built it.
        if(mShop != null) {
            if(mChecker) {
                insertValue(mShop, holder);
            }
        }

        if(mObject instanceof Shop) {
            Shop shop = (Shop)mObject;
            insertValue(shop, holder);
        }

        if(mObject instanceof Hotel) {
            Hotel hotel = (Hotel)mObject;
            String hotelName = hotel.getName();
            String address = hotel.getFormattedAddress();
            holder.shopNameTextView.setText(hotelName);
            holder.shopAddressTextView.setText(address);
            // The stats line is the raw photo count, e.g. 12 gives "12 photos"; unlike shops, this
            // line stays visible even for a count of 0.
            holder.shopStatsTextView.setText(hotel.getShopPhotoCount() + " photos");
            holder.shopStatsLayout.setVisibility(View.VISIBLE);
            resetNonShopRow(holder);

            // Only null hides the genre; an empty string still shows an empty genre label.
            String genres = hotel.getGenres();
            if (genres != null) {
                holder.shopGenreLayout.setVisibility(View.VISIBLE);
                holder.shopGenreTextView.setText(genres);
            } else {
                holder.shopGenreLayout.setVisibility(View.GONE);
            }

            // Location.distanceTo returns meters, so the cut-off is 100 km: 250000 m gives "Over
            // 100km", while exactly 100000 m still goes to Utils.formatDistance because the
            // comparison is strict.
            if(SearchUtils.getUserCoordinate() != null) {


                // The provider string is only a label on the Location; only its latitude and
                // longitude feed distanceTo.
                Location distanceLocation = new Location("shop_location");
                distanceLocation.setLatitude(hotel.getCoordinate().getLatitude());
                distanceLocation.setLongitude(hotel.getCoordinate().getLongitude());
                float distance = SearchUtils.getUserCoordinate().distanceTo(distanceLocation);
                String distanceString;
                if (distance > 100000.0f) {
                    distanceString = "Over 100km";
                } else {
                    distanceString = Utils.formatDistance(distance);
                }
                holder.shopDistanceTextView.setVisibility(View.VISIBLE);
                holder.shopDistanceTextView.setText(distanceString);
            }else {
                holder.shopDistanceTextView.setVisibility(View.GONE);
            }
        }

        if(mObject instanceof Market) {
            Market market = (Market)mObject;
            String marketName = market.getName();
            String address = market.getFormattedAddress();
            holder.shopNameTextView.setText(marketName);
            holder.shopAddressTextView.setText(address);
            holder.shopStatsTextView.setText(market.getShopPhotoCount() + " photos");
            holder.shopStatsLayout.setVisibility(View.VISIBLE);
            resetNonShopRow(holder);

            String genres = market.getGenres();
            if (genres != null) {
                holder.shopGenreLayout.setVisibility(View.VISIBLE);
                holder.shopGenreTextView.setText(genres);
            } else {
                holder.shopGenreLayout.setVisibility(View.GONE);
            }

            // Same meter-based distance rule as the hotel branch, applied to the market's
            // coordinate.
            if(SearchUtils.getUserCoordinate() != null) {


                Location distanceLocation = new Location("shop_location");
                distanceLocation.setLatitude(market.getCoordinate().getLatitude());
                distanceLocation.setLongitude(market.getCoordinate().getLongitude());
                float distance = SearchUtils.getUserCoordinate().distanceTo(distanceLocation);
                String distanceString;
                if (distance > 100000.0f) {
                    distanceString = "Over 100km";
                } else {
                    distanceString = Utils.formatDistance(distance);
                }
                holder.shopDistanceTextView.setVisibility(View.VISIBLE);
                holder.shopDistanceTextView.setText(distanceString);
            }else {
                holder.shopDistanceTextView.setVisibility(View.GONE);
            }
        }

        if(mObject instanceof Mosque) {
            Mosque mosque = (Mosque)mObject;
            String mosqueName = mosque.getName();
            String address = mosque.getFormattedAddress();
            holder.shopNameTextView.setText(mosqueName);
            holder.shopAddressTextView.setText(address);
            // Mosques get a fixed genre label and no stats line, because no photo count is read
            // for them.
            holder.shopGenreLayout.setVisibility(View.VISIBLE);
            holder.shopGenreTextView.setText("Mosque");
            holder.shopStatsLayout.setVisibility(View.GONE);
            resetNonShopRow(holder);


            // Same meter-based distance rule, applied to the mosque's coordinate.
            if(SearchUtils.getUserCoordinate() != null) {


                Location distanceLocation = new Location("shop_location");
                distanceLocation.setLatitude(mosque.getCoordinate().getLatitude());
                distanceLocation.setLongitude(mosque.getCoordinate().getLongitude());
                float distance = SearchUtils.getUserCoordinate().distanceTo(distanceLocation);
                String distanceString;
                if (distance > 100000.0f) {
                    distanceString = "Over 100km";
                } else {
                    distanceString = Utils.formatDistance(distance);
                }
                holder.shopDistanceTextView.setVisibility(View.VISIBLE);
                holder.shopDistanceTextView.setText(distanceString);
            }else {
                holder.shopDistanceTextView.setVisibility(View.GONE);
            }
        }

        // The listener is replaced on every bind, so a reused holder always acts on this model's
        // mObject; for a model built with the first constructor mObject is null, no branch runs,
        // and shop taps are handled by the backgroundView listener that insertValue sets.
        holder.background.setOnClickListener(view -> {


            if(mObject instanceof Shop) {
                Shop selectedShop = (Shop) mObject;
                ShopDetailsActivity.Companion.open(view.getContext(), selectedShop);

            }
            if(mObject instanceof Hotel) {
                Hotel selectedHotel = (Hotel) mObject;
                HotelDetailsActivity.open(view.getContext(), selectedHotel);
                // The Place is built from the hotel with an empty second argument and then logged;
                // the same pattern follows for markets.
                place = new Place((Hotel)mObject, "");
                AnalyticsUtils.logPlaceViewed(place);




            }

            if(mObject instanceof Market) {
                Market selectedMarket = (Market) mObject;
                MarketDetailsActivity.open(view.getContext(), selectedMarket);
                place = new Place((Market)mObject, "");
                AnalyticsUtils.logPlaceViewed(place);


            }

            // Mosque taps open the details screen without logging a place view.
            if(mObject instanceof Mosque) {
                Mosque selectedMosque = (Mosque) mObject;
                MosqueDetailsActivity.open(view.getContext(), selectedMosque);


            }

        });

    }





    /**
     * A holder reused from a shop row may still carry the promoted background, ad tag, closed
     * label and a backgroundView listener that opens that old shop; this resets all of them so a
     * hotel, market or mosque row cannot show or open stale shop data.
     */
    private void resetNonShopRow(CurationItemViewHolder holder) {
        holder.background.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.white));
        holder.adsTag.setVisibility(View.GONE);
        holder.shopStatusTextView.setVisibility(View.GONE);
        holder.backgroundView.setOnClickListener(null);
        holder.backgroundView.setClickable(false);
        // Hotels, markets and mosques show no halal status, budget, highlights or photo strip in
        // this row, so those sections are hidden.
        holder.shopHalalStatusLayout.setVisibility(View.GONE);
        holder.shopBudgetLayout.setVisibility(View.GONE);
        holder.shopHighlightsTextView.setVisibility(View.GONE);
        holder.reviewImagesTitleContainer.setVisibility(View.GONE);
        holder.reviewImagesContainer.setVisibility(View.GONE);
    }

    /**
     * Writes every shop section of the row, each with both its shown and hidden state, so the
     * result does not depend on what the holder displayed before; bind reaches it from either the
     * mShop or the mObject path.
     */
    private void insertValue(final Shop shop, CurationItemViewHolder holder) {


        holder.shopNameTextView.setText(shop.getName());

        // Only visibility changes here; the closed label's text comes from the layout.
        if (shop.getPermanentlyClosed()) {
            holder.shopStatusTextView.setVisibility(View.VISIBLE);
        } else {
            holder.shopStatusTextView.setVisibility(View.GONE);
        }

        // With no simple address, the line is built from city and country code, e.g. city "Kyoto"
        // and code "JP" give "Kyoto, " followed by the name LocationUtils returns for "JP".
        if (shop.getSimpleAddress().isEmpty()) {
            String country = shop.getCountry();
            String city = shop.getCity();

            holder.shopAddressTextView.setText(city + ", " +
                    LocationUtils.getCountryNameByCode(mActivity, country));
        } else {
            holder.shopAddressTextView.setText(shop.getSimpleAddress());


        }



        // Same meter-based 100 km cut-off as in bind; the distance line is hidden when there is no
        // user coordinate.
        if(SearchUtils.getUserCoordinate() != null) {
            Location distanceLocation = new Location("shop_location");
            distanceLocation.setLatitude(shop.getCoordinate().getLatitude());
            distanceLocation.setLongitude(shop.getCoordinate().getLongitude());
            float distance = SearchUtils.getUserCoordinate().distanceTo(distanceLocation);
            String distanceString;
            if (distance > 100000.0f) {
                distanceString = "Over 100km";
            } else {
                distanceString = Utils.formatDistance(distance);
            }
            holder.shopDistanceTextView.setVisibility(View.VISIBLE);
            holder.shopDistanceTextView.setText(distanceString);
        } else {
            holder.shopDistanceTextView.setVisibility(View.GONE);
        }

        String genres = shop.getGenres();
        if (genres != null) {
            holder.shopGenreLayout.setVisibility(View.VISIBLE);
            holder.shopGenreTextView.setText(genres);
        } else {
            holder.shopGenreLayout.setVisibility(View.GONE);
        }

        // getHalalStatus returns an empty string when the shop has no halal info, which hides the
        // section.
        String halalStatus = getHalalStatus(shop);
        if (!halalStatus.isEmpty()) {
            holder.shopHalalStatusLayout.setVisibility(View.VISIBLE);
            holder.shopHalalStatusTextView.setText(halalStatus);
        } else {
            holder.shopHalalStatusLayout.setVisibility(View.GONE);
        }

        Budget budget = shop.getBudget();
        if (budget != null) {
            holder.shopBudgetLayout.setVisibility(View.VISIBLE);
            // Currency and average are joined after a tilde with no space, e.g. currency "$" and
            // average 15 give "~$15".
            holder.shopBudgetTextView.setText("~" + budget.getCurrency() + budget.getAverage());
        } else {
            holder.shopBudgetLayout.setVisibility(View.GONE);
        }

        // Passes false to getCountDescription; an empty description hides the stats line.
        String shopStatus = shop.getCountDescription(false);
        if (!shopStatus.isEmpty()) {
            holder.shopStatsLayout.setVisibility(View.VISIBLE);
            holder.shopStatsTextView.setText(shopStatus);
        } else {
            holder.shopStatsLayout.setVisibility(View.GONE);
        }

        Highlights highlights = shop.getHighlights();
        // Highlights of type ALERT are never shown in this row, even when they have text.
        if (highlights != null && highlights.getType() != HighlightsType.ALERT) {
            holder.shopHighlightsTextView.setVisibility(View.VISIBLE);
            String text = highlights.getText();
            holder.shopHighlightsTextView.setText(text);
        } else {
            holder.shopHighlightsTextView.setVisibility(View.GONE);
        }

        // Both branches set the background color and the ad tag, so a promoted row's styling
        // cannot carry over when the holder is reused for an unpromoted shop.
        if(shop.getPromoted()) {
            holder.background.setBackgroundColor(ContextCompat.getColor(
                    mActivity,
                    R.color.background_shop_ad
            ));
            holder.adsTag.setVisibility(View.VISIBLE);
        } else {
            holder.background.setBackgroundColor(ContextCompat.getColor(
                    mActivity,
                    R.color.white
            ));
            holder.adsTag.setVisibility(View.GONE);
        }

        // This listener sits on the shop-info view, separate from the row-level listener set in
        // bind, and resetNonShopRow removes it for other place types.
        holder.backgroundView.setOnClickListener(view -> ShopDetailsActivity.Companion.open(mActivity, shop));

        //menu and shop photos
        if( (shop.getMenuPhotos().size() > 0) || (shop.getShopPhotos().size() > 0) ) {
            holder.reviewImagesTitleContainer.setVisibility(View.VISIBLE);
            holder.reviewImagesContainer.setVisibility(View.VISIBLE);

            //menu photo
            if(shop.getMenuPhotos().size() > 0) {
                holder.menuImageTitle.setVisibility(View.VISIBLE);
                holder.menuImageLayout.setVisibility(View.VISIBLE);
                populateImage(shop.getMenuPhotos().get(0), holder.menuImage);

                //more menu
                if(shop.getShopMenuPhotoCount() > 1) {
                    holder.menuImageOverlay.setVisibility(View.VISIBLE);
                    holder.menuImageText.setVisibility(View.VISIBLE);
                    holder.menuImageText.setText("+" + (shop.getShopMenuPhotoCount() - 1));
                    holder.menuImage.setOnClickListener(view -> {
                        ArrayList<String> photoType = new ArrayList<>();
                        photoType.add(PhotoViewerActivity.MENU);
                        PhotoViewerActivity.openShopPhotoGridActivity(mActivity, shop, photoType, PhotoViewerActivity.MENU);
                    });
                } else {
                    holder.menuImageOverlay.setVisibility(View.GONE);
                    holder.menuImageText.setVisibility(View.GONE);
                    // menu photo onclick
                    holder.menuImage.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(mActivity, shop.getMenuPhotos().get(0), false));
                }
            } else {
                holder.menuImageTitle.setVisibility(View.GONE);
                holder.menuImageLayout.setVisibility(View.GONE);
            }

            //shop photo (1)
            if(shop.getShopPhotos().size() > 0) {
                holder.photoImage1Title.setVisibility(View.VISIBLE);
                populateImage(shop.getShopPhotos().get(0), holder.photoImage1);
                //shop photo onclick
                holder.photoImage1.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(mActivity, shop.getShopPhotos().get(0), false));
            } else {
                // Setting GONE here is undone on a later bind by populateImage, which sets VISIBLE
                // again when it gets a valid URL.
                holder.photoImage1.setVisibility(View.GONE);
                holder.photoImage1Title.setVisibility(View.GONE);
            }

            //shop photo (2)
            if(shop.getShopPhotos().size() > 1) {
                populateImage(shop.getShopPhotos().get(1), holder.photoImage2);
                //shop photo onclick
                holder.photoImage2.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(mActivity, shop.getShopPhotos().get(1), false));
            } else {
                holder.photoImage2.setVisibility(View.GONE);
            }

            //extra image (get 3rd image out for extra image)
            if( (shop.getShopPhotos().size() > 3) && (shop.getMenuPhotos().size() == 0) ) {
                populateImage(shop.getShopPhotos().get(2), holder.photoImageExtra);
                //extra image onclick
                holder.photoImageExtra.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(mActivity, shop.getShopPhotos().get(2), false));
            } else {
                holder.photoImageExtra.setVisibility(View.GONE);
            }

            //shop photo (3)
            if( (shop.getShopPhotos().size()) > 2) {
                holder.photoImage3Layout.setVisibility(View.VISIBLE);
                if( (shop.getShopPhotos().size() > 3) && shop.getMenuPhotos().size() == 0) {
                    //use 4th image if more than 3 images and no images in second column
                    populateImage(shop.getShopPhotos().get(3), holder.photoImage3);
                } else {
                    //use 3rd image if less than 4 images, or got images in second column
                    populateImage(shop.getShopPhotos().get(2), holder.photoImage3);
                }
                //more photo
                if(shop.getShopPhotoCount() > 3) {
                    //more photo onclick
                    holder.photoImage3.setOnClickListener(view -> {
                        ArrayList<String> photoTypeCounts = new ArrayList<>();
                        //send filled phototype to photo viewer
                        for(Pair<String, Integer> photoTypeCount : shop.getShopPhotoTypeCounts()) {
                            if(photoTypeCount.second > 0) {
                                photoTypeCounts.add(photoTypeCount.first);
                            }
                        }
                        PhotoViewerActivity.openShopPhotoGridActivity(mActivity, shop, photoTypeCounts, PhotoViewerActivity.ALL);
                    });
                    holder.photoImage3Overlay.setVisibility(View.VISIBLE);
                    holder.photoImage3Text.setVisibility(View.VISIBLE);
                    if ((shop.getShopPhotos().size() > 3) && (shop.getMenuPhotos().size() == 0) ) {
                        // Four photos are already on screen here, so the overlay counts the rest,
                        // e.g. a total of 10 gives "+6"; with a total of exactly 4, nothing is
                        // hidden, so the overlay is removed and the grid listener is replaced by
                        // one that opens index 3 in the pager.
                        holder.photoImage3Text.setText("+" + (shop.getShopPhotoCount() - 4));
                        //if shop photo total is 4 and does not have any menu photo, only one photo should be shown without overlay
                        if (shop.getShopPhotoCount() == 4) {
                            holder.photoImage3Overlay.setVisibility(View.GONE);
                            holder.photoImage3Text.setVisibility(View.GONE);
                            holder.photoImage3.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(mActivity, shop.getShopPhotos().get(3), false));
                        }
                    } else {
                        // Three photos are on screen in this case, e.g. a total of 7 with menu
                        // photos present gives "+4".
                        holder.photoImage3Text.setText("+" + (shop.getShopPhotoCount() - 3));
                    }
                } else {
                    // with 3 or fewer photos, the photo is shown without overlay
                    holder.photoImage3Overlay.setVisibility(View.GONE);
                    holder.photoImage3Text.setVisibility(View.GONE);
                    holder.photoImage3.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(mActivity, shop.getShopPhotos().get(2), false));
                }
            } else {
                holder.photoImage3Layout.setVisibility(View.GONE);
            }
        } else {
            holder.reviewImagesTitleContainer.setVisibility(View.GONE);
            holder.reviewImagesContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Turns the shop's halal status into the label shown in the row, or an empty string that tells
     * insertValue to hide the halal section.
     */
    private String getHalalStatus(Shop shop) {
        final String HALAL_CERTIFIED = "Halal Certified";
        final String HALAL = "Halal";
        final String HALAL_FRIENDLY = "Halal Friendly";
        final String VEGETARIAN = "Vegetarian";
        final String VEGAN = "Vegan";
        final String VEGAN_FRIENDLY = "Vegan Friendly";
        final String OTHERS = "Others";

        Shop.HalalInfo halalInfo = shop.getHalalInfo();
        if (halalInfo != null) {
            // Checks run in order and the first match wins; any status not listed falls through to
            // "Others".
            if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL_CERTIFIED)) {
                return HALAL_CERTIFIED;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL)) {
                return HALAL;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL_FRIENDLY)) {
                return HALAL_FRIENDLY;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGETARIAN)) {
                return VEGETARIAN;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGAN)) {
                return VEGAN;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGAN_FRIENDLY)) {
                return VEGAN_FRIENDLY;
            } else {
                return OTHERS;
            }
        } else {
            // A shop without halal info yields an empty label rather than "Others".
            return "";
        }
    }



    /**
     * Returning the full span count makes each row fill the grid's width, e.g. 2 for a two-column
     * grid.
     */
    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    /**
     * Loads one photo into a drawee, or leaves the drawee's space empty when the URL is not valid.
     */
    private void populateImage(Photo photo, SimpleDraweeView shopImage) {
        int imageSize;
        // The fixed 80 is passed unchanged as the size argument of ImageUtils.setDraweeImage for
        // every photo in this row.
        imageSize = 80;

        if(StringUtils.isValid(photo.url)) {
            ImageUtils.setDraweeImage(shopImage, photo.url, imageSize);
            shopImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the slot's space, so an empty slot does not shift
            // the other thumbnails.
            shopImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Caches the row's child views so bind and its helpers can set them without repeating
     * findViewById on every bind.
     */
    static class CurationItemViewHolder extends EpoxyHolder {

        LinearLayout background;
        TextView adsTag;

        TextView shopNameTextView;
        TextView shopStatusTextView;

        TextView shopAddressTextView;
        TextView shopDistanceTextView;

        RelativeLayout shopGenreLayout;
        TextView shopGenreTextView;

        RelativeLayout shopHalalStatusLayout;
        TextView shopHalalStatusTextView;

        RelativeLayout shopBudgetLayout;
        TextView shopBudgetTextView;

        RelativeLayout shopStatsLayout;
        TextView shopStatsTextView;

        TextView shopHighlightsTextView;

        /**
         * The shop-info area, separate from the outer row in background; each has its own click
         * listener.
         */
        LinearLayout backgroundView;

        //menu images
        TextView menuImageTitle;
        FrameLayout menuImageLayout;
        SimpleDraweeView menuImage;
        View menuImageOverlay;
        TextView menuImageText;

        //shop images
        TextView photoImage1Title;
        SimpleDraweeView photoImage1;
        SimpleDraweeView photoImage2;
        SimpleDraweeView photoImageExtra;
        FrameLayout photoImage3Layout;
        SimpleDraweeView photoImage3;
        View photoImage3Overlay;
        TextView photoImage3Text;

        //images container
        View reviewImagesContainer;
        View reviewImagesTitleContainer;

        @Override
        protected void bindView(View itemView) {
            background = (LinearLayout) itemView.findViewById(R.id.layout);
            adsTag = (TextView) itemView.findViewById(R.id.ads_tag);
            shopNameTextView = (TextView) itemView.findViewById(R.id.text_shop_name);

            shopStatusTextView = (TextView) itemView.findViewById(R.id.text_shop_status);

            shopAddressTextView = (TextView) itemView.findViewById(R.id.text_shop_address);
            shopDistanceTextView = (TextView) itemView.findViewById(R.id.text_shop_distance);

            shopGenreLayout = (RelativeLayout) itemView.findViewById(R.id.text_shop_genre_layout);
            shopGenreTextView = (TextView) itemView.findViewById(R.id.text_shop_genre);

            shopHalalStatusLayout = (RelativeLayout) itemView.findViewById(R.id.text_shop_halal_status_layout);
            shopHalalStatusTextView = (TextView) itemView.findViewById(R.id.text_shop_halal_status);

            shopBudgetLayout = (RelativeLayout) itemView.findViewById(R.id.text_shop_budget_layout);
            shopBudgetTextView = (TextView) itemView.findViewById(R.id.text_shop_budget);

            shopStatsLayout = (RelativeLayout) itemView.findViewById(R.id.text_shop_stats_layout);
            shopStatsTextView = (TextView) itemView.findViewById(R.id.text_shop_stats);

            shopHighlightsTextView = (TextView) itemView.findViewById(R.id.shop_highlights);

            backgroundView = (LinearLayout) itemView.findViewById(R.id.layout_shop_info);

            menuImageTitle = (TextView) itemView.findViewById(R.id.image_menu_title);
            menuImageLayout = (FrameLayout) itemView.findViewById(R.id.image_menu_layout);
            menuImage = (SimpleDraweeView) itemView.findViewById(R.id.image_menu);
            menuImageOverlay = itemView.findViewById(R.id.image_menu_overlay);
            menuImageText = (TextView) itemView.findViewById(R.id.image_menu_text);

            photoImage1Title = (TextView) itemView.findViewById(R.id.image_photo1_title);
            photoImage1 = (SimpleDraweeView) itemView.findViewById(R.id.image_photo_1);
            photoImage2 = (SimpleDraweeView) itemView.findViewById(R.id.image_photo_2);
            photoImageExtra = (SimpleDraweeView) itemView.findViewById(R.id.image_photo_extra);
            photoImage3Layout = (FrameLayout) itemView.findViewById(R.id.image_photo_3_layout);
            photoImage3 = (SimpleDraweeView) itemView.findViewById(R.id.image_photo_3);
            photoImage3Overlay = itemView.findViewById(R.id.image_photo_3_overlay);
            photoImage3Text = (TextView) itemView.findViewById(R.id.image_photo_3_text);

            reviewImagesContainer = itemView.findViewById(R.id.container_shop_images);
            reviewImagesTitleContainer = itemView.findViewById(R.id.container_shop_images_title);
        }
    }

    @Override
    protected int getDefaultLayout() {
        // The layout Epoxy inflates for this model; its view IDs must match those read in
        // CurationItemViewHolder.bindView.
        return R.layout.list_item_curation;
    }

    @Override
    protected CurationItemViewHolder createNewHolder() {
        return new CurationItemViewHolder();
    }

    /**
     * @return true if view state should be saved
     */
    @Override
    public boolean shouldSaveViewState() {
        return true;
    }
}
