/*
 * Binds a list of Shop records to rows of a list: getView inflates a row or reuses a recycled one,
 * caches its child views in a ViewHolder stored in the row's tag, then fills them from the shop at
 * that position. Each row shows the name, a closed label, an address, the distance from the user's
 * coordinate held by SearchUtils, genre, a halal or vegan label and icon, budget, stats, an alert
 * highlight and ad styling. Up to five thumbnails open ShopDetailsActivity, the photo pager or the
 * photo grid. getCount limits the list to 60 rows, and the page fields are only stored for
 * callers.
 */
package com.renronix.adapters;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Budget;
import com.renronix.models.Highlights;
import com.renronix.models.HighlightsType;
import com.renronix.models.Photo;
import com.renronix.models.Shop;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.LocationUtils;
import com.renronix.utils.SearchUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.ArrayList;

public class ShopAdapter extends ArrayAdapter<Shop> {

    /**
     * Used to resolve colours and launch screens, and cast to Activity for the country-name
     * lookup, so a row that falls back to city and country throws ClassCastException unless the
     * adapter was built with an Activity.
     */
    private Context context;
    /**
     * The same list is handed to the ArrayAdapter constructor, so getItem and getCount read one
     * backing list.
     */
    private ArrayList<Shop> shops;
    /**
     * Neither page field is read while building rows; callers set and read them through the
     * accessors below.
     */
    private int currentPage;
    private int totalPage;

    public ShopAdapter(Context context, ArrayList<Shop> shops) {
        // Resource id 0 is passed because getView is overridden and inflates list_item_shop
        // itself.
        super(context, 0, shops);
        this.context = context;
        this.shops = shops;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // getItem reads from shops; since getCount returns at most 60, positions past 59 are never
        // requested.
        final Shop shop = getItem(position);

        ViewHolder holder;

        // A null convertView means no row can be recycled, so a new one is inflated and its
        // ViewHolder is attached as the tag for later reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_shop, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled view that carries no ViewHolder tag is returned as it is, without binding
        // this shop.
        if (holder == null) {
            return convertView;
        }

        holder.shopNameTextView.setText(shop.getName());
        // Because rows are recycled, each field below sets visibility in both branches so state
        // left by the previous shop does not leak into this row.
        if (shop.getPermanentlyClosed()) {
            holder.shopStatusTextView.setVisibility(View.VISIBLE);
        } else {
            holder.shopStatusTextView.setVisibility(View.GONE);
        }

        if (shop.getSimpleAddress().isEmpty()) {
            // With no simple address, the row shows the city plus the country name looked up from
            // the country code.
            holder.shopAddressTextView.setText(shop.getCity() + ", " + LocationUtils.getCountryNameByCode((Activity) context, shop.getCountry()));
        } else {
            holder.shopAddressTextView.setText(shop.getSimpleAddress());
        }

        String distance = "";
        // Distance is shown only when a user coordinate exists. Location.distanceTo gives meters,
        // so 150000 m becomes "Over 100km" while 850 m goes through Utils.formatDistance.
        if (SearchUtils.getUserCoordinate() != null) {
            // The provider string only labels this Location; only its latitude and longitude are
            // used for the distance.
            Location shopLocation = new Location("shop_location");
            shopLocation.setLatitude(shop.getCoordinate().getLatitude());
            shopLocation.setLongitude(shop.getCoordinate().getLongitude());

            float distanceInMeters = SearchUtils.getUserCoordinate().distanceTo(shopLocation);

            if (distanceInMeters > 100000) {
                distance = "Over 100km";
            } else {
                distance = Utils.formatDistance(distanceInMeters);
            }

            holder.shopDistanceTextView.setVisibility(View.VISIBLE);
            holder.shopDistanceTextView.setText(distance);
        } else {
            holder.shopDistanceTextView.setVisibility(View.GONE);
        }

        String genre = shop.getGenres();
        // Only null hides the genre; an empty string still shows the layout with empty text.
        if (genre != null) {
            holder.shopGenreLayout.setVisibility(View.VISIBLE);
            holder.shopGenreTextView.setText(genre);
        } else {
            holder.shopGenreLayout.setVisibility(View.GONE);
        }

        // Label and icon come from the same status but are hidden separately: an unmatched status
        // yields "Others" with icon id 0, so the text shows and the icon is hidden.
        String halalStatus = getHalalStatus(shop);
        if (getHalalStatusImage(shop) != 0) {
            holder.shopHalalStatusImageView.setVisibility(View.VISIBLE);
            holder.shopHalalStatusImageView.setImageResource(getHalalStatusImage(shop));
        } else {
            holder.shopHalalStatusImageView.setVisibility(View.GONE);
        }

        if (!halalStatus.isEmpty()) {
            holder.shopHalalStatusLayout.setVisibility(View.VISIBLE);
            holder.shopHalalStatusTextView.setText(halalStatus);
        } else {
            holder.shopHalalStatusLayout.setVisibility(View.GONE);
        }

        Budget budget = shop.getBudget();
        if (budget != null) {
            holder.shopBudgetLayout.setVisibility(View.VISIBLE);
            // Currency and average are joined with no separator, so "$" and 12 display as "$12".
            holder.shopBudgetTextView.setText(budget.getCurrency() + budget.getAverage());
        } else {
            holder.shopBudgetLayout.setVisibility(View.GONE);
        }

        String shopStats = shop.getCountDescription(false);
        if (!shopStats.isEmpty()) {
            holder.shopStatsLayout.setVisibility(View.VISIBLE);
            holder.shopStatsTextView.setText(shopStats);
        } else {
            holder.shopStatsLayout.setVisibility(View.GONE);
        }

        Highlights highlights = shop.getHighlights();
        // The highlight shows only when its text is non-empty and equals HighlightsType.ALERT, and
        // that same text is what gets displayed.
        if (highlights != null && !highlights.getText().isEmpty() && highlights.getText().equals(HighlightsType.ALERT)) {
            holder.shopHighlightsTextView.setVisibility(View.VISIBLE);
            holder.shopHighlightsTextView.setText(highlights.getText());
        } else{
            holder.shopHighlightsTextView.setVisibility(View.GONE);
        }

        if (shop.getPromoted()) {
            // Promoted rows get the ad background and tag; other rows are reset to white so a
            // recycled ad row loses its styling.
            holder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.background_shop_ad));
            holder.adsTag.setVisibility(View.VISIBLE);
        } else {
            holder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.adsTag.setVisibility(View.GONE);
        }

        holder.backgroundView.setOnClickListener(view -> {
            // The finish state is cleared before opening the details screen, as is done before
            // most photo viewer launches below.
            UserSettings.setFinishState(false);
            ShopDetailsActivity.Companion.open(context, shop);
        });

        // Images
        if (shop.getMenuPhotos().size() <= 0 && shop.getShopPhotos().size() <= 0) {
            // With neither menu nor shop photos the whole thumbnail strip and its titles are
            // hidden; otherwise each slot below decides its own visibility.
            holder.reviewImagesTitleContainer.setVisibility(View.GONE);
            holder.reviewImagesContainer.setVisibility(View.GONE);
        } else {
            holder.reviewImagesTitleContainer.setVisibility(View.VISIBLE);
            holder.reviewImagesContainer.setVisibility(View.VISIBLE);

            // Menu image
            if (shop.getMenuPhotos().size() > 0) {
                holder.menuImageTitle.setVisibility(View.VISIBLE);
                holder.menuImageLayout.setVisibility(View.VISIBLE);
                // Only the first menu photo is displayed; populateImage makes the thumbnail
                // visible only when its URL is valid.
                populateImage(shop.getMenuPhotos().get(0), holder.menuImage);

                // The badge uses getShopMenuPhotoCount rather than the loaded list size. A count
                // of 5 shows "+4", and a tap opens the grid limited to MENU.
                if (shop.getShopMenuPhotoCount() > 1) {
                    holder.menuImageOverlay.setVisibility(View.VISIBLE);
                    holder.menuImageText.setVisibility(View.VISIBLE);
                    holder.menuImageText.setText("+" + (shop.getShopMenuPhotoCount() - 1));
                    holder.menuImage.setOnClickListener(v -> {
                        ArrayList<String> photoTypes = new ArrayList<>();
                        photoTypes.add(PhotoViewerActivity.MENU);
                        UserSettings.setFinishState(false);
                        PhotoViewerActivity.openShopPhotoGridActivity(context, shop, photoTypes, PhotoViewerActivity.MENU);
                    });
                } else {
                    holder.menuImageOverlay.setVisibility(View.GONE);
                    holder.menuImageText.setVisibility(View.GONE);
                    // A single menu photo opens straight in the pager instead of the grid.
                    holder.menuImage.setOnClickListener(v -> {
                        UserSettings.setFinishState(false);
                        PhotoViewerActivity.openPagerActivity(context, shop.getMenuPhotos().get(0), false);
                    });
                }
            } else {
                holder.menuImageTitle.setVisibility(View.GONE);
                holder.menuImageLayout.setVisibility(View.GONE);
            }

            // Photo image 1
            if (shop.getShopPhotos().size() > 0) {
                holder.photoImage1Title.setVisibility(View.VISIBLE);
                // Shop photo 0 always goes in the first slot; photoImage1 and photoImage2 are made
                // visible again only through populateImage after a previous shop hid them.
                populateImage(shop.getShopPhotos().get(0), holder.photoImage1);

                holder.photoImage1.setOnClickListener(v -> {
                    UserSettings.setFinishState(false);
                    PhotoViewerActivity.openPagerActivity(context, shop.getShopPhotos().get(0), false);
                });
            } else {
                holder.photoImage1.setVisibility(View.GONE);
                holder.photoImage1Title.setVisibility(View.GONE);
            }

            // Photo image 2
            if (shop.getShopPhotos().size() > 1) {
                // Shop photo 1 fills the second slot when at least two are loaded.
                populateImage(shop.getShopPhotos().get(1), holder.photoImage2);
                holder.photoImage2.setOnClickListener(v -> {
                    UserSettings.setFinishState(false);
                    PhotoViewerActivity.openPagerActivity(context, shop.getShopPhotos().get(1), false);
                });
            } else {
                holder.photoImage2.setVisibility(View.GONE);
            }

            // Photo image extra 3
            if (shop.getShopPhotos().size() > 3 && shop.getMenuPhotos().size() == 0) {
                // The extra slot is used only when more than three shop photos are loaded and
                // there are no menu photos, so the freed menu space holds shop photo 2. With 5
                // shop photos and no menu, slots show indices 0, 1, 2 and 3.
                populateImage(shop.getShopPhotos().get(2), holder.photoImageExtra);
                holder.photoImageExtra.setOnClickListener(v -> {
                    UserSettings.setFinishState(false);
                    PhotoViewerActivity.openPagerActivity(context, shop.getShopPhotos().get(2), false);
                });
            } else {
                holder.photoImageExtra.setVisibility(View.GONE);
            }

            // Photo image 3
            if (shop.getShopPhotos().size() > 2) {
                // The last slot shows index 3 when the extra slot is in use, otherwise index 2, so
                // no photo appears twice.
                holder.photoImage3Layout.setVisibility(View.VISIBLE);
                if (shop.getShopPhotos().size() > 3 && shop.getMenuPhotos().size() == 0) {
                    populateImage(shop.getShopPhotos().get(3), holder.photoImage3);
                } else {
                    populateImage(shop.getShopPhotos().get(2), holder.photoImage3);
                }


                // Above three photos in the total count, a tap opens the grid; the count can
                // exceed the loaded list, so the badge counts photos not yet loaded.
                if (shop.getShopPhotoCount() > 3) {
                    holder.photoImage3.setOnClickListener(v -> {
                        ArrayList<String> photoTypes = new ArrayList<>();
                        // Only photo types whose count is above zero are passed to the grid, which
                        // opens on ALL.
                        for (Pair<String, Integer> photoType : shop.getShopPhotoTypeCounts()) {
                            if (photoType.second > 0) {
                                photoTypes.add(photoType.first);
                            }
                        }

                        PhotoViewerActivity.openShopPhotoGridActivity(context, shop, photoTypes, PhotoViewerActivity.ALL);
                    });

                    holder.photoImage3Overlay.setVisibility(View.VISIBLE);
                    holder.photoImage3Text.setVisibility(View.VISIBLE);
                    if (shop.getShopPhotos().size() > 3 && shop.getMenuPhotos().size() == 0) {
                        // Four thumbnails are on screen here (indices 0 to 3), so a total of 6
                        // shows "+2".
                        holder.photoImage3Text.setText("+" + (shop.getShopPhotoCount() - 4));
                        // A total of exactly 4 would read "+0", so the overlay is hidden and the
                        // grid listener set above is replaced by one opening photo 3 in the pager.
                        if (shop.getShopPhotoCount() == 4){
                            holder.photoImage3Overlay.setVisibility(View.GONE);
                            holder.photoImage3Text.setVisibility(View.GONE);
                            holder.photoImage3.setOnClickListener(v -> {
                                PhotoViewerActivity.openPagerActivity(context, shop.getShopPhotos().get(3), false);
                            });
                        }
                    } else {
                        // Three shop thumbnails are on screen here (indices 0 to 2), so a total of
                        // 7 shows "+4".
                        holder.photoImage3Text.setText("+" + (shop.getShopPhotoCount() - 3));
                    }
                } else {
                    // With at most three photos in total there is nothing hidden to count, so the
                    // slot has no badge and opens photo 2 in the pager.
                    holder.photoImage3Overlay.setVisibility(View.GONE);
                    holder.photoImage3Text.setVisibility(View.GONE);
                    holder.photoImage3.setOnClickListener(v -> {
                        PhotoViewerActivity.openPagerActivity(context, shop.getShopPhotos().get(2), false);
                    });
                }
            } else {
                holder.photoImage3Layout.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Maps the halal status to its display label. Any other non-null status becomes "Others", and
     * a missing HalalInfo or status gives the empty string that getView uses to hide the label
     * layout.
     */
    private String getHalalStatus(Shop shop) {
        Shop.HalalInfo halalInfo = shop.getHalalInfo();

        if (halalInfo != null && halalInfo.getStatus() != null) {
            if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL_CERTIFIED)) {
                return "Halal Certified";
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL)) {
                return "Halal";
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL_FRIENDLY)) {
                return "Halal Friendly";
            } else  if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGETARIAN)) {
                return "Vegetarian";
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGAN)) {
                return "Vegan";
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGAN_FRIENDLY)) {
                return "Vegan Friendly";
            } else {
                return "Others";
            }
        }

        return "";
    }

    /**
     * Returns the drawable id for the same statuses as getHalalStatus, or 0 when there is no info,
     * no status or an unmatched one; getView treats 0 as no icon and hides the view.
     */
    private int getHalalStatusImage(Shop shop) {
        Shop.HalalInfo halalInfo = shop.getHalalInfo();
        if (halalInfo != null && halalInfo.getStatus() != null) {
            if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL_CERTIFIED)) {
                return R.drawable.ic_halal_certified;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL)) {
                return R.drawable.ic_halal;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL_FRIENDLY)) {
                return R.drawable.ic_halal_friendly;
            } else  if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGETARIAN)) {
                return R.drawable.ic_vegetarian;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGAN)) {
                return R.drawable.ic_vegan;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGAN_FRIENDLY)) {
                return R.drawable.ic_vegan_friendly;
            }
        }

        return 0;
    }

    /**
     * A valid URL is loaded through ImageUtils.setDraweeImage with the value 240 and the view is
     * shown. Otherwise it becomes INVISIBLE rather than GONE, so it keeps its layout space and the
     * other thumbnails stay in place.
     */
    private void populateImage(Photo photo, SimpleDraweeView imageView) {
        if (StringUtils.isValid(photo.url)) {
            ImageUtils.setDraweeImage(imageView, photo.url, 240);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    @Override
    public int getCount() {
        if (shops.size() > 60) return 60;
        return shops.size();
    }

    /**
     * Holds every child view of one inflated row so recycled rows are rebound without repeating
     * the findViewById lookups.
     */
    static class ViewHolder {
        private LinearLayout background;
        private TextView adsTag;
        private TextView shopNameTextView;
        private TextView shopStatusTextView;
        private TextView shopAddressTextView;
        private TextView shopDistanceTextView;
        private RelativeLayout shopGenreLayout;
        private TextView shopGenreTextView;
        private RelativeLayout shopHalalStatusLayout;
        private ImageView shopHalalStatusImageView;
        private TextView shopHalalStatusTextView;
        private RelativeLayout shopBudgetLayout;
        private TextView shopBudgetTextView;
        private RelativeLayout shopStatsLayout;
        private TextView shopStatsTextView;
        private TextView shopHighlightsTextView;
        private LinearLayout backgroundView;
        private View reviewImagesContainer;
        private View reviewImagesTitleContainer;
        private TextView menuImageTitle;
        private FrameLayout menuImageLayout;
        private SimpleDraweeView menuImage;
        private View menuImageOverlay;
        private TextView menuImageText;
        private TextView photoImage1Title;
        private SimpleDraweeView photoImage1;
        private SimpleDraweeView photoImage2;
        private SimpleDraweeView photoImageExtra;
        private FrameLayout photoImage3Layout;
        private SimpleDraweeView photoImage3;
        private View photoImage3Overlay;
        private TextView photoImage3Text;

        /**
         * Every id must exist in list_item_shop: findViewById returns null for a missing id, and
         * getView would then throw when it touches that field.
         */
        ViewHolder(View view) {
            this.background = view.findViewById(R.id.background);
            this.adsTag = view.findViewById(R.id.ads_tag);
            this.shopNameTextView = view.findViewById(R.id.text_shop_name);
            this.shopStatusTextView = view.findViewById(R.id.text_shop_status);
            this.shopAddressTextView = view.findViewById(R.id.text_shop_address);
            this.shopDistanceTextView = view.findViewById(R.id.text_shop_distance);
            this.shopGenreLayout = view.findViewById(R.id.text_shop_genre_layout);
            this.shopGenreTextView = view.findViewById(R.id.text_shop_genre);
            this.shopHalalStatusLayout = view.findViewById(R.id.text_shop_halal_status_layout);
            this.shopHalalStatusImageView = view.findViewById(R.id.image_shop_halal_status);
            this.shopHalalStatusTextView = view.findViewById(R.id.text_shop_halal_status);
            this.shopBudgetLayout = view.findViewById(R.id.text_shop_budget_layout);
            this.shopBudgetTextView = view.findViewById(R.id.text_shop_budget);
            this.shopStatsLayout = view.findViewById(R.id.text_shop_stats_layout);
            this.shopStatsTextView = view.findViewById(R.id.text_shop_stats);
            this.shopHighlightsTextView = view.findViewById(R.id.shop_highlights);

            this.backgroundView = view.findViewById(R.id.layout_shop_info);
            this.menuImageTitle = view.findViewById(R.id.image_menu_title);
            this.menuImageLayout = view.findViewById(R.id.image_menu_layout);
            this.menuImage = view.findViewById(R.id.image_menu);
            this.menuImageOverlay = view.findViewById(R.id.image_menu_overlay);
            this.menuImageText = view.findViewById(R.id.image_menu_text);
            this.photoImage1Title = view.findViewById(R.id.image_photo1_title);
            this.photoImage1 = view.findViewById(R.id.image_photo_1);
            this.photoImage2 = view.findViewById(R.id.image_photo_2);
            this.photoImageExtra = view.findViewById(R.id.image_photo_extra);
            this.photoImage3Layout = view.findViewById(R.id.image_photo_3_layout);
            this.photoImage3 = view.findViewById(R.id.image_photo_3);
            this.photoImage3Overlay = view.findViewById(R.id.image_photo_3_overlay);
            this.photoImage3Text = view.findViewById(R.id.image_photo_3_text);
            this.reviewImagesContainer = view.findViewById(R.id.container_shop_images);
            this.reviewImagesTitleContainer = view.findViewById(R.id.container_shop_images_title);
        }
    }
}
