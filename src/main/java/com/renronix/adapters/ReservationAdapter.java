/*
 * Renders a list of shops as reservation cards in a RecyclerView, one card per shop.
 * onCreateViewHolder inflates the card layout, ViewHolder looks up its child views once, and
 * onBindViewHolder fills them for the shop at a given position. Optional rows are hidden when
 * their data is missing, today's business hours are picked out, and up to four photo tiles are
 * laid out. Taps on a card open shop details, the photo viewer, or the reservation screen. Holders
 * are reused across shops, so every bind sets each row's visibility again rather than relying on
 * the inflated defaults.
 */
package com.renronix.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.BusinessHours;
import com.renronix.models.Photo;
import com.renronix.models.Shop;
import com.renronix.screens.shopdetails.ReservationActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.LocationUtils;
import com.renronix.utils.StringUtils;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReservationAdapter extends RecyclerView.Adapter<ReservationAdapter.ViewHolder> {
    /**
     * Used to start activities from click listeners, and cast to Activity when building the
     * fallback address, so it must be an Activity for shops with an empty simple address.
     */
    private Context context;
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read the caller's list
     * directly.
     */
    private ArrayList<Shop> mShops;

    public ReservationAdapter(Context context, ArrayList<Shop> shops) {
        this.context = context;
        mShops = shops;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the returned view to the parent itself.
        View shopInfoView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reservation, parent, false);
        return new ViewHolder(shopInfoView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // The lambdas below capture this shop, so each listener set during this bind acts on the
        // shop shown at bind time.
        final Shop shop = mShops.get(position);

        // Handle Name
        viewHolder.shopNameTextView.setText(shop.getName());

        // Handle Address.
        if (shop.getSimpleAddress().isEmpty()) {
            // When the simple address is empty, the card shows the city, a comma, and the name
            // LocationUtils gives for the country code. getSimpleAddress must not return null,
            // since isEmpty is called on it.
            viewHolder.shopAddressTextView.setText(shop.getCity() + ", "
                    + LocationUtils.getCountryNameByCode((Activity) context, shop.getCountry()));
        } else {
            viewHolder.shopAddressTextView.setText(shop.getSimpleAddress());
        }

        // Handle Genre
        String genres = shop.getGenres();
        // Only null hides the row; an empty genre string still shows the row with blank text.
        if (genres != null) {
            viewHolder.shopGenreLayout.setVisibility(View.VISIBLE);
            viewHolder.shopGenreTextView.setText(genres);
        } else {
            viewHolder.shopGenreLayout.setVisibility(View.GONE);
        }

        // Handle halal status
        String halalStatus = getHalalStatus(shop);
        // getHalalStatus returns an empty string when the shop has no halal info, which hides this
        // row.
        if (!halalStatus.isEmpty()) {
            viewHolder.shopHalalStatusLayout.setVisibility(View.VISIBLE);
            viewHolder.shopHalalStatusTextView.setText(halalStatus);
        } else {
            viewHolder.shopHalalStatusLayout.setVisibility(View.GONE);
        }

        // Handle user stats
        String stats = shop.getCountDescription(false);
        // A null description hides the stats row.
        if (stats != null) {
            viewHolder.shopStatsLayout.setVisibility(View.VISIBLE);
            viewHolder.shopStatsTextView.setText(stats);
        } else {
            viewHolder.shopStatsLayout.setVisibility(View.GONE);
        }

        // The phone row is hidden only for a null phone.
        String phone = shop.getPhone();
        if (phone != null){
            viewHolder.shopPhoneLayout.setVisibility(View.VISIBLE);
            viewHolder.shopPhoneTextView.setText(phone);
        }
        else{
            viewHolder.shopPhoneLayout.setVisibility(View.GONE);
        }

        // Handle today's business hours
        Date date = Calendar.getInstance().getTime();
        // Locale.ENGLISH gives names such as "Monday" whatever the device language, so they can be
        // compared with the English day names in the business hours; equals makes the match
        // case-sensitive.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        String todayName = sdf.format(date.getTime());
        BusinessHours businessHours = shop.getBusinessHours();
        // Reset before the loop, because a reused holder may still show the previous shop's hours;
        // the row stays hidden when no day matches.
        viewHolder.shopBHLayout.setVisibility(View.GONE);
        if (businessHours != null) {
            for (BusinessHours.Day day : businessHours.getDays()) {
                String name = day.getName();
                String openHours = day.getOpeningHours();
                // An entry with an invalid name or hours sets the row to GONE even after an
                // earlier entry matched today, so the final state depends on the order of the days
                // list.
                if (!(StringUtils.isValid(name) && StringUtils.isValid(openHours))) {
                    viewHolder.shopBHLayout.setVisibility(View.GONE);
                } else {
                    if (name.equals(todayName)) {
                        viewHolder.shopBHLayout.setVisibility(View.VISIBLE);
                        // The hours are lower-cased after the prefix, so "10:00 AM - 9:00 PM" is
                        // shown as "Today - 10:00 am - 9:00 pm".
                        viewHolder.shopBHTextView.setText("Today - " + openHours.toLowerCase());
                    }
                }
            }
        }
        // Tapping anywhere on the card's info area opens the shop details screen for this shop.
        viewHolder.backgroundView.setOnClickListener(v -> ShopDetailsActivity.Companion.open(context, shop));


        // The whole photo area, title included, is shown only when the shop has at least one menu
        // or shop photo.
        if (shop.getMenuPhotos().size() > 0 || shop.getShopPhotos().size() > 0) {
            viewHolder.reviewImagesTitleContainer.setVisibility(View.VISIBLE);
            viewHolder.reviewImagesContainer.setVisibility(View.VISIBLE);

            // Input menu photos.
            if (shop.getMenuPhotos().size() > 0) {
                viewHolder.menuImageTitle.setVisibility(View.VISIBLE);

                viewHolder.menuImageLayout.setVisibility(View.VISIBLE);

                // Only the first menu photo is drawn. The "+N" badge uses getShopMenuPhotoCount
                // rather than the list size, so a count of 5 shows "+4", and tapping opens the
                // photo grid limited to the MENU category.
                populateImage(shop.getMenuPhotos().get(0), viewHolder.menuImage);
                if (shop.getShopMenuPhotoCount() > 1) {
                    viewHolder.menuImageOverlay.setVisibility(View.VISIBLE);
                    viewHolder.menuImageText.setVisibility(View.VISIBLE);
                    viewHolder.menuImageText.setText("+" + (shop.getShopMenuPhotoCount() - 1));

                    viewHolder.menuImage.setOnClickListener((v) -> {
                        ArrayList<String> categories = new ArrayList<>();
                        categories.add(PhotoViewerActivity.MENU);
                        PhotoViewerActivity.openShopPhotoGridActivity(context, shop, categories,
                                PhotoViewerActivity.MENU);
                    });

                } else {
                    viewHolder.menuImageOverlay.setVisibility(View.GONE);
                    viewHolder.menuImageText.setVisibility(View.GONE);

                    // With a single menu photo there is no badge, and tapping opens that photo
                    // directly in the pager.
                    viewHolder.menuImage.setOnClickListener(
                            (v) -> PhotoViewerActivity.openPagerActivity(context,
                                    shop.getMenuPhotos().get(0), false));
                }
            }
            else {
                // Without menu photos the menu tile frees its space, which the extra shop photo
                // slot below may use.
                viewHolder.menuImageTitle.setVisibility(View.GONE);
                viewHolder.menuImageLayout.setVisibility(View.GONE);
            }

            // Input photos.
            if (shop.getShopPhotos().size() > 0) {
                // Only the title is shown here; the image's own visibility is set by populateImage
                // from its URL.
                viewHolder.photoImage1Title.setVisibility(View.VISIBLE);
                populateImage(shop.getShopPhotos().get(0), viewHolder.photoImage1);
                viewHolder.photoImage1.setOnClickListener(
                        (v) -> PhotoViewerActivity.openPagerActivity(context,
                                shop.getShopPhotos().get(0), false));
            }
            else {
                // Hidden because a reused holder may still show a previous shop's first photo.
                viewHolder.photoImage1.setVisibility(View.GONE);
                viewHolder.photoImage1Title.setVisibility(View.GONE);
            }

            // The second tile shows shop photo index 1 whenever there are at least two shop
            // photos.
            if (shop.getShopPhotos().size() > 1) {
                populateImage(shop.getShopPhotos().get(1), viewHolder.photoImage2);
                viewHolder.photoImage2.setOnClickListener(
                        (v) -> PhotoViewerActivity.openPagerActivity(context,
                                shop.getShopPhotos().get(1), false));
            } else {
                viewHolder.photoImage2.setVisibility(View.GONE);
            }
            // The extra tile appears only when there are more than three shop photos and no menu
            // photos, taking the menu tile's place. With 5 shop photos and no menu photos, the
            // tiles show indices 0, 1, 2 (extra) and 3 (third tile).
            if (shop.getShopPhotos().size() > 3 && shop.getMenuPhotos().size() == 0) {
                populateImage(shop.getShopPhotos().get(2), viewHolder.photoImageExtra);
                viewHolder.photoImageExtra.setOnClickListener(
                        (v) -> PhotoViewerActivity.openPagerActivity(context,
                                shop.getShopPhotos().get(2), false));
            } else {
                viewHolder.photoImageExtra.setVisibility(View.GONE);
            }
            if (shop.getShopPhotos().size() > 2) {
                viewHolder.photoImage3Layout.setVisibility(View.VISIBLE);
                // The third tile shows index 3 when the extra tile already holds index 2, and
                // index 2 otherwise, so no photo is shown twice.
                if (shop.getShopPhotos().size() > 3 && shop.getMenuPhotos().size() == 0) {
                    populateImage(shop.getShopPhotos().get(3), viewHolder.photoImage3);
                } else {
                    populateImage(shop.getShopPhotos().get(2), viewHolder.photoImage3);
                }
                // Above three shop photos in total, the third tile carries a "+N" badge and opens
                // the grid. The grid gets every photo category whose count is positive and starts
                // on ALL.
                if (shop.getShopPhotoCount() > 3) {
                    viewHolder.photoImage3.setOnClickListener((v) -> {
                        ArrayList<String> categories = new ArrayList<>();
                        for (Pair<String, Integer> pair : shop.getShopPhotoTypeCounts()) {
                            if (pair.second > 0) {
                                categories.add(pair.first);
                            }
                        }
                        PhotoViewerActivity.openShopPhotoGridActivity(context, shop, categories,
                                PhotoViewerActivity.ALL);
                    });
                    viewHolder.photoImage3Overlay.setVisibility(View.VISIBLE);
                    viewHolder.photoImage3Text.setVisibility(View.VISIBLE);
                    // With the extra tile in use, four photos are already visible, so the badge is
                    // total minus 4: a total of 6 shows "+2". A total of exactly 4 leaves nothing
                    // hidden, so the badge is removed and tapping opens index 3 in the pager,
                    // replacing the grid listener set above.
                    if (shop.getShopPhotos().size() > 3 && shop.getMenuPhotos().size() == 0) {
                        viewHolder.photoImage3Text.setText("+" + (shop.getShopPhotoCount() - 4));
                        if (shop.getShopPhotoCount() == 4) {
                            viewHolder.photoImage3Overlay.setVisibility(View.GONE);
                            viewHolder.photoImage3Text.setVisibility(View.GONE);
                            viewHolder.photoImage3.setOnClickListener(
                                    (v) -> PhotoViewerActivity.openPagerActivity(context,
                                            shop.getShopPhotos().get(3), false));
                        }
                    }
                    else {
                        // Only three shop photos are visible in this layout, so a total of 6 shows
                        // "+3".
                        viewHolder.photoImage3Text.setText("+" + (shop.getShopPhotoCount() - 3));
                    }
                } else {
                    // At three or fewer shop photos there is no badge, and tapping opens the photo
                    // at index 2.
                    viewHolder.photoImage3Overlay.setVisibility(View.GONE);
                    viewHolder.photoImage3Text.setVisibility(View.GONE);
                    viewHolder.photoImage3.setOnClickListener((v) ->
                            PhotoViewerActivity.openPagerActivity(context,
                                    shop.getShopPhotos().get(2), false));
                }
            } else {
                // With fewer than three shop photos the third tile and its badge are hidden
                // together through their layout.
                viewHolder.photoImage3Layout.setVisibility(View.GONE);
            }
        } else {
            // Hide the title and boxes if no review photos are listed.
            viewHolder.reviewImagesTitleContainer.setVisibility(View.GONE);
            viewHolder.reviewImagesContainer.setVisibility(View.GONE);
        }

        // Set on every bind so the button always reserves for the shop currently shown in this
        // holder.
        viewHolder.reservationButton.setOnClickListener((v) -> ReservationActivity.Companion.openActivity(context, shop));
    }

    /**
     * Maps the shop's halal status to a display label. It returns an empty string when the halal
     * info or its status is null, and "Others" for any status not listed, so callers only need to
     * check for an empty result.
     */
    private String getHalalStatus(Shop shop) {
        String status = "";
        Shop.HalalInfo halalInfo = shop.getHalalInfo();
        if (halalInfo != null && halalInfo.getStatus() != null) {
            // Find returned status string.
            if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL_CERTIFIED)) {
                status = "Halal Certified";
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL)) {
                status = "Halal";
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL_FRIENDLY)) {
                status = "Halal Friendly";
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGETARIAN)) {
                status = "Vegetarian";
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGAN)) {
                status = "Vegan";
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGAN_FRIENDLY)) {
                status = "Vegan Friendly";
            } else {
                status = "Others";
            }
        }

        return status;
    }

    /**
     * Draws a photo into a tile and shows it when its URL passes StringUtils.isValid. Otherwise
     * the tile is made INVISIBLE rather than GONE, so it keeps its space and the tile row keeps
     * its layout. The photo itself must not be null, because its url field is read directly.
     */
    private void populateImage(Photo photo, SimpleDraweeView imageView) {
        if (StringUtils.isValid(photo.url)) {
            ImageUtils.setDraweeImage(imageView, photo.url, 240);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the live size of the shared list.
        return mShops.size();
    }

    /**
     * Caches every child view of one inflated card so onBindViewHolder avoids repeated lookups. It
     * is an inner class, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView shopNameTextView;
        private TextView shopAddressTextView;
        private RelativeLayout shopGenreLayout;
        private TextView shopGenreTextView;
        private RelativeLayout shopHalalStatusLayout;
        private TextView shopHalalStatusTextView;
        private RelativeLayout shopPhoneLayout;
        private TextView shopPhoneTextView;
        private RelativeLayout shopBHLayout;
        private TextView shopBHTextView;
        private RelativeLayout shopStatsLayout;
        private TextView shopStatsTextView;
        private LinearLayout backgroundView;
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
        private View reviewImagesContainer;
        private View reviewImagesTitleContainer;
        private LinearLayout reservationButton;

        public ViewHolder(View itemView) {
            super(itemView);

            // Each cast must match the view type declared in item_reservation; a mismatch throws
            // ClassCastException when the holder is created, and a missing id leaves the field
            // null until a bind uses it.
            shopNameTextView = (TextView) itemView.findViewById(R.id.text_shop_name);
            shopAddressTextView = (TextView) itemView.findViewById(R.id.text_shop_address);
            shopGenreLayout = (RelativeLayout) itemView.findViewById(R.id.text_shop_genre_layout);
            shopGenreTextView = (TextView) itemView.findViewById(R.id.text_shop_genre);
            shopHalalStatusLayout = (RelativeLayout) itemView
                    .findViewById(R.id.text_shop_halal_status_layout);
            shopHalalStatusTextView = (TextView) itemView.findViewById(R.id.text_shop_halal_status);
            shopPhoneLayout = (RelativeLayout) itemView
                    .findViewById(R.id.text_shop_phone_layout);
            shopPhoneTextView = (TextView) itemView.findViewById(R.id.text_shop_phone);
            shopBHLayout = (RelativeLayout) itemView.findViewById(R.id.text_shop_bh_layout);
            shopBHTextView = (TextView) itemView.findViewById(R.id.text_shop_bh);
            shopStatsLayout = (RelativeLayout) itemView.findViewById(R.id.text_shop_stats_layout);
            shopStatsTextView = (TextView) itemView.findViewById(R.id.text_shop_stats);
            backgroundView = (LinearLayout) itemView.findViewById(R.id.layout_shop_info);
            menuImageTitle = (TextView) itemView.findViewById(R.id.image_menu_title);
            menuImageLayout = (FrameLayout) itemView.findViewById(R.id.image_menu_layout);
            menuImage = (SimpleDraweeView) itemView.findViewById(R.id.image_menu);
            menuImageOverlay = itemView.findViewById(R.id.image_menu_overlay);
            menuImageText = (TextView) itemView.findViewById(R.id.image_menu_text);
            photoImage1Title = (TextView) itemView.findViewById(R.id.image_photo1_title);
            photoImage1 = (SimpleDraweeView) itemView.findViewById(R.id.image_photo_1);
            photoImage2 = (SimpleDraweeView) itemView.findViewById(R.id.image_photo_2);
            photoImageExtra =
                    (SimpleDraweeView) itemView.findViewById(R.id.image_photo_extra);
            photoImage3Layout = (FrameLayout) itemView.findViewById(R.id.image_photo_3_layout);
            photoImage3 = (SimpleDraweeView) itemView.findViewById(R.id.image_photo_3);
            photoImage3Overlay = itemView.findViewById(R.id.image_photo_3_overlay);
            photoImage3Text = (TextView) itemView.findViewById(R.id.image_photo_3_text);
            reviewImagesContainer = itemView.findViewById(R.id.container_shop_images);
            reviewImagesTitleContainer = itemView.findViewById(R.id.container_shop_images_title);
            reservationButton = (LinearLayout) itemView.findViewById(R.id.reservation_button);
        }
    }
}
