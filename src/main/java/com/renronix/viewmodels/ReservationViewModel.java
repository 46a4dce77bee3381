/*
 * Renders one shop as a reservation card: name, address, genre, dietary status, stats, phone,
 * today's opening hours, a small photo strip, and taps that open shop details, the photo viewer or
 * the reservation screen. All display logic runs in bind, which reads the stored Shop and sets the
 * visibility of every optional row. The two status helpers map the shop's dietary status to a
 * label and an icon, and populateImage loads or hides each photo slot. The holder resolves its
 * views in bindView before bind runs. The context must be an Activity whenever the address falls
 * back to city and country, because bind casts it.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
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

public class ReservationViewModel extends EpoxyModelWithHolder<ReservationViewModel.ReservationViewHolder> {
    /**
     * Used for navigation and, in the address fallback, cast to Activity, so callers must pass an
     * Activity for shops without a simple address.
     */
    private Context context;
    private Shop shop;

    public ReservationViewModel(Context context, Shop shop) {
        this.context = context;
        this.shop = shop;
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.item_reservation;
    }

    @Override
    protected ReservationViewHolder createNewHolder() {
        return new ReservationViewHolder();
    }

    @Override
    public void bind(ReservationViewHolder holder) {
        super.bind(holder);

        holder.shopNameTextView.setText(shop.getName());

        // An empty simple address falls back to "city, country name", with the country name looked
        // up from the shop's country code.
        if (shop.getSimpleAddress().isEmpty()) {
            holder.shopAddressTextView.setText(shop.getCity() + ", " + LocationUtils.getCountryNameByCode((Activity) context, shop.getCountry()));
        } else {
            holder.shopAddressTextView.setText(shop.getSimpleAddress());
        }

        String genres = shop.getGenres();
        if (genres != null) {
            holder.shopGenreLayout.setVisibility(View.VISIBLE);
            holder.shopGenreTextView.setText(genres);
        } else {
            holder.shopGenreLayout.setVisibility(View.GONE);
        }

        // Each status gives both a label and an icon id. An unrecognised status shows the label
        // "Others" with the icon hidden (id 0), and a missing halal info or status hides both the
        // label row and the icon.
        String halalStatus = getHalalStatus(shop);
        if (getHalalStatusImage(shop) != 0) {
            holder.shopHalalStatusImageView.setImageResource(getHalalStatusImage(shop));
            holder.shopHalalStatusImageView.setVisibility(View.VISIBLE);
        } else {
            holder.shopHalalStatusImageView.setVisibility(View.GONE);
        }
        if (!halalStatus.isEmpty()) {
            holder.shopHalalStatusLayout.setVisibility(View.VISIBLE);
            holder.shopHalalStatusTextView.setText(halalStatus);
        } else {
            holder.shopHalalStatusLayout.setVisibility(View.GONE);
        }

        // A null description hides the stats row; a non-null one, even an empty string, shows it.
        String countDescription = shop.getCountDescription(false);
        if (countDescription != null) {
            holder.shopStatsLayout.setVisibility(View.VISIBLE);
            holder.shopStatsTextView.setText(countDescription);
        } else {
            holder.shopStatsLayout.setVisibility(View.GONE);
        }

        String phone = shop.getPhone();
        if (phone != null) {
            holder.shopPhoneLayout.setVisibility(View.VISIBLE);
            holder.shopPhoneTextView.setText(phone);
        } else {
            holder.shopPhoneLayout.setVisibility(View.GONE);
        }

        Date date = Calendar.getInstance().getTime();
        // The day is formatted in English as the full weekday name, such as "Monday". Entries only
        // match if their names are stored in exactly that spelling and case, because the
        // comparison below uses equals.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        String today = simpleDateformat.format(date.getTime());
        BusinessHours businessHours = shop.getBusinessHours();
        if (businessHours != null) {
            // Each entry can change visibility. A complete entry matching today shows the row, and
            // an entry missing its name or timing hides it. The last such entry in list order
            // decides the result. If no entry matches and none is incomplete, the row stays
            // hidden.
            holder.shopBHLayout.setVisibility(View.GONE);
            for (BusinessHours.Day businessHoursDay : businessHours.getDays()) {
                String day = businessHoursDay.getName();
                String timing = businessHoursDay.getOpeningHours();

                if (StringUtils.isValid(day) && StringUtils.isValid(timing)) {
                    if (day.equals(today)) {
                        holder.shopBHLayout.setVisibility(View.VISIBLE);
                        // The timing is lower-cased after the prefix, so "10:00 AM - 9:00 PM"
                        // shows as "Today - 10:00 am - 9:00 pm".
                        holder.shopBHTextView.setText("Today - " + timing.toLowerCase());
                    }
                } else {
                    holder.shopBHLayout.setVisibility(View.GONE);
                }
            }
        } else {
            holder.shopBHLayout.setVisibility(View.GONE);
        }

        // Tapping the shop-info area opens the full shop details for this shop.
        holder.backgroundView.setOnClickListener(v -> ShopDetailsActivity.Companion.open(context, shop));

        // Images
        if (shop.getMenuPhotos().size() > 0 || shop.getShopPhotos().size() > 0) {
            // The image section appears when either list has a photo; each slot below then decides
            // its own visibility.
            holder.reviewImagesTitleContainer.setVisibility(View.VISIBLE);
            holder.reviewImagesContainer.setVisibility(View.VISIBLE);

            // Menu Image
            if (shop.getMenuPhotos().size() > 0) {
                holder.menuImageTitle.setVisibility(View.VISIBLE);
                holder.menuImageLayout.setVisibility(View.VISIBLE);

                // Only the first menu photo is drawn. The "+N" badge uses the menu photo count,
                // not the list size: a count of 5 shows "+4" and opens the grid filtered to menu
                // photos, while a count of 1 opens just that photo.
                populateImage(shop.getMenuPhotos().get(0), holder.menuImage);
                if (shop.getShopMenuPhotoCount() > 1) {
                    holder.menuImageOverlay.setVisibility(View.VISIBLE);
                    holder.menuImageText.setVisibility(View.VISIBLE);
                    holder.menuImageText.setText("+" + (shop.getShopMenuPhotoCount() - 1));

                    holder.menuImage.setOnClickListener(view -> {
                        ArrayList<String> types = new ArrayList<>();
                        types.add(PhotoViewerActivity.MENU);

                        PhotoViewerActivity.openShopPhotoGridActivity(context, shop, types, PhotoViewerActivity.MENU);
                    });
                } else {
                    holder.menuImageOverlay.setVisibility(View.GONE);
                    holder.menuImageText.setVisibility(View.GONE);
                    holder.menuImage.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(context, shop.getMenuPhotos().get(0), false));
                }
            } else {
                holder.menuImageTitle.setVisibility(View.GONE);
                holder.menuImageLayout.setVisibility(View.GONE);
            }

            // Shop Images
            if (shop.getShopPhotos().size() > 0) {
                // Slot 1 always shows shop photo index 0 when there is at least one shop photo.
                holder.photoImage1Title.setVisibility(View.VISIBLE);
                populateImage(shop.getShopPhotos().get(0), holder.photoImage1);
                holder.photoImage1.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(context, shop.getShopPhotos().get(0), false));
            } else {
                holder.photoImage1.setVisibility(View.GONE);
                holder.photoImage1Title.setVisibility(View.GONE);
            }

            if (shop.getShopPhotos().size() > 1) {
                populateImage(shop.getShopPhotos().get(1), holder.photoImage2);
                holder.photoImage2.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(context, shop.getShopPhotos().get(1), false));
            } else {
                holder.photoImage2.setVisibility(View.GONE);
            }

            // The extra slot is used only when there are no menu photos and at least four shop
            // photos. The strip then shows indexes 0, 1, 2 and 3 in slots 1, 2, extra and 3;
            // otherwise slot 3 shows index 2.
            if (shop.getShopPhotos().size() > 3 && shop.getMenuPhotos().size() == 0) {
                populateImage(shop.getShopPhotos().get(2), holder.photoImageExtra);
                holder.photoImageExtra.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(context, shop.getShopPhotos().get(2), false));
            } else {
                holder.photoImageExtra.setVisibility(View.GONE);
            }

            if (shop.getShopPhotos().size() > 2) {
                holder.photoImage3Layout.setVisibility(View.VISIBLE);
                if (shop.getShopPhotos().size() > 3 && shop.getMenuPhotos().size() == 0) {
                    populateImage(shop.getShopPhotos().get(3), holder.photoImage3);
                } else {
                    populateImage(shop.getShopPhotos().get(2), holder.photoImage3);
                }
                // The overlay uses the shop's total photo count, which can exceed the loaded list.
                // With the extra slot in use and a count of 10 it shows "+6" (10 − 4); without it,
                // it shows "+7" (10 − 3).
                if (shop.getShopPhotoCount() > 3) {
                    holder.photoImage3.setOnClickListener(view -> {
                        ArrayList<String> types = new ArrayList<>();

                        // Only photo types with a positive count are passed to the grid; for
                        // example, pairs (A,3) and (B,0) give just [A].
                        for (Pair<String, Integer> photoTypeCount : shop.getShopPhotoTypeCounts()) {
                            if (photoTypeCount.second > 0) {
                                types.add(photoTypeCount.first);
                            }
                        }

                        PhotoViewerActivity.openShopPhotoGridActivity(context, shop, types, PhotoViewerActivity.ALL);
                    });
                    holder.photoImage3Overlay.setVisibility(View.VISIBLE);
                    holder.photoImage3Text.setVisibility(View.VISIBLE);

                    if (shop.getShopPhotos().size() > 3 && shop.getMenuPhotos().size() == 0) {
                        holder.photoImage3Text.setText("+" + (shop.getShopPhotoCount() - 4));
                        // With exactly four photos in the extra-slot layout, all of them are
                        // already on screen. The badge is hidden, and the tap handler set above is
                        // replaced so that it opens the single photo at index 3.
                        if (shop.getShopPhotoCount() == 4) {
                            holder.photoImage3Overlay.setVisibility(View.GONE);
                            holder.photoImage3Text.setVisibility(View.GONE);
                            holder.photoImage3.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(context, shop.getShopPhotos().get(3), false));
                        }
                    } else {
                        holder.photoImage3Text.setText("+" + (shop.getShopPhotoCount() - 3));
                    }
                } else {
                    holder.photoImage3Overlay.setVisibility(View.GONE);
                    holder.photoImage3Text.setVisibility(View.GONE);
                    // With three or fewer photos in total, slot 3 has no badge and opens the
                    // single photo at index 2.
                    holder.photoImage3.setOnClickListener(view -> PhotoViewerActivity.openPagerActivity(context, shop.getShopPhotos().get(2), false));
                }
            } else {
                holder.photoImage3Layout.setVisibility(View.GONE);
            }
        } else {
            holder.reviewImagesTitleContainer.setVisibility(View.GONE);
            holder.reviewImagesContainer.setVisibility(View.GONE);
        }

        // The reservation button opens the reservation screen for this shop.
        holder.reservationButton.setOnClickListener(v->{
            ReservationActivity.Companion.openActivity(context,shop);
        });
    }

    /**
     * Returns "" when there is no halal info or status, which makes bind hide the status row. Any
     * status outside the six known values maps to "Others". The list of statuses must stay in step
     * with getHalalStatusImage.
     */
    private String getHalalStatus(Shop shop) {
        String status = "";
        Shop.HalalInfo halalInfo = shop.getHalalInfo();
        if (halalInfo != null && halalInfo.getStatus() != null) {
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
     * Returns 0 when there is no status or it is not one of the six known values; bind treats 0 as
     * "no icon" and hides the image.
     */
    private int getHalalStatusImage(Shop shop) {
        int statusImage = 0;
        Shop.HalalInfo halalInfo = shop.getHalalInfo();
        if (halalInfo != null && halalInfo.getStatus() != null) {
            if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL_CERTIFIED)) {
                statusImage = R.drawable.ic_halal_certified;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL)) {
                statusImage = R.drawable.ic_halal;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.HALAL_FRIENDLY)) {
                statusImage = R.drawable.ic_halal_friendly;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGETARIAN)) {
                statusImage = R.drawable.ic_vegetarian;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGAN)) {
                statusImage = R.drawable.ic_vegan;
            } else if (halalInfo.getStatus().equals(Shop.HalalStatus.VEGAN_FRIENDLY)) {
                statusImage = R.drawable.ic_vegan_friendly;
            }
        }

        return statusImage;
    }

    /**
     * An invalid URL makes the slot INVISIBLE rather than GONE, so it still takes up its space in
     * the strip. A valid URL is loaded through ImageUtils and the slot is made visible.
     */
    private void populateImage(Photo photo, SimpleDraweeView imageView) {
        if (StringUtils.isValid(photo.url)) {
            ImageUtils.setDraweeImage(imageView, photo.url, 240);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    public class ReservationViewHolder extends EpoxyHolder {
        private TextView shopNameTextView;
        private TextView shopAddressTextView;

        private RelativeLayout shopGenreLayout;
        private TextView shopGenreTextView;
        private RelativeLayout shopHalalStatusLayout;
        private ImageView shopHalalStatusImageView;
        private TextView shopHalalStatusTextView;

        private RelativeLayout shopStatsLayout;
        private TextView shopStatsTextView;
        private RelativeLayout shopPhoneLayout;
        private TextView shopPhoneTextView;
        private RelativeLayout shopBHLayout;
        private TextView shopBHTextView;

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

        /**
         * Resolves every view once per holder. The ids must exist in item_reservation, because
         * bind uses these references without null checks.
         */
        @Override
        protected void bindView(View itemView) {
            shopNameTextView = itemView.findViewById(R.id.text_shop_name);
            shopAddressTextView = itemView.findViewById(R.id.text_shop_address);

            shopGenreLayout = itemView.findViewById(R.id.text_shop_genre_layout);
            shopGenreTextView = itemView.findViewById(R.id.text_shop_genre);
            shopHalalStatusLayout = itemView.findViewById(R.id.text_shop_halal_status_layout);
            shopHalalStatusImageView = itemView.findViewById(R.id.image_shop_halal_status);
            shopHalalStatusTextView = itemView.findViewById(R.id.text_shop_halal_status);
            shopPhoneLayout = itemView.findViewById(R.id.text_shop_phone_layout);
            shopPhoneTextView = itemView.findViewById(R.id.text_shop_phone);
            shopBHLayout = itemView.findViewById(R.id.text_shop_bh_layout);
            shopBHTextView = itemView.findViewById(R.id.text_shop_bh);
            shopStatsLayout = itemView.findViewById(R.id.text_shop_stats_layout);
            shopStatsTextView = itemView.findViewById(R.id.text_shop_stats);

            backgroundView = itemView.findViewById(R.id.layout_shop_info);

            // Images
            menuImageTitle = itemView.findViewById(R.id.image_menu_title);
            menuImageLayout = itemView.findViewById(R.id.image_menu_layout);
            menuImage = itemView.findViewById(R.id.image_menu);
            menuImageOverlay = itemView.findViewById(R.id.image_menu_overlay);
            menuImageText = itemView.findViewById(R.id.image_menu_text);

            photoImage1Title = itemView.findViewById(R.id.image_photo1_title);
            photoImage1 = itemView.findViewById(R.id.image_photo_1);
            photoImage2 = itemView.findViewById(R.id.image_photo_2);
            photoImageExtra = itemView.findViewById(R.id.image_photo_extra);
            photoImage3Layout = itemView.findViewById(R.id.image_photo_3_layout);
            photoImage3 = itemView.findViewById(R.id.image_photo_3);
            photoImage3Overlay = itemView.findViewById(R.id.image_photo_3_overlay);
            photoImage3Text = itemView.findViewById(R.id.image_photo_3_text);

            reviewImagesContainer = itemView.findViewById(R.id.container_shop_images);
            reviewImagesTitleContainer = itemView.findViewById(R.id.container_shop_images_title);

            reservationButton = itemView.findViewById(R.id.reservation_button);
        }
    }
}
