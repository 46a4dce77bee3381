/*
 * Renders one shop as a card in an Epoxy-built list. bind copies the Shop's name, address, genres,
 * halal status, stats text and bookmark state into views that the nested holder looked up once
 * from the layout. The model keeps the Activity, the Shop and a total count from its constructor,
 * and the total only picks the card's bottom margin. Tapping the bookmark flips the flag on the
 * same Shop object, starts a bookmark or unbookmark request and redraws the icon; for anonymous
 * users it posts a series of snackbar events over EventBus instead. Tapping the card opens the
 * shop details screen.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.events.WorkerEvents;
import com.renronix.models.Shop;
import com.renronix.networking.UserAPI;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.DisplayUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;

import org.greenrobot.eventbus.EventBus;

public class RestaurantCarouselViewModel extends EpoxyModelWithHolder<RestaurantCarouselViewModel.RestaurantCarouselViewHolder> {
    private Activity mActivity;
    private Shop mShop;
    /**
     * Only compared against 10 in bind to choose the card's bottom margin.
     */
    private int mTotal;

    public RestaurantCarouselViewModel(Activity activity, Shop shop, int total) {
        this.mActivity = activity;
        this.mShop = shop;
        this.mTotal = total;
    }

    @Override
    protected RestaurantCarouselViewHolder createNewHolder() {
        return new RestaurantCarouselViewHolder();
    }

    /**
     * Each of these four helpers posts one WorkerEvents event on the default EventBus. The
     * bookmark click calls them in a fixed order, so subscribers receive show, add action, text
     * update and dismiss duration in that sequence.
     */
    private void updateText(String text) {
        EventBus.getDefault().post(new WorkerEvents.UpdateSnackbar(text));
    }

    private void dismissDuration() {
        EventBus.getDefault().post(new WorkerEvents.DismissDuration());
    }

    private void showSB() {
        EventBus.getDefault().post(new WorkerEvents.ShowSnackbar());
    }

    private void addAction() {
        EventBus.getDefault().post(new WorkerEvents.AddAction());
    }

    @Override
    public void bind(RestaurantCarouselViewHolder holder) {
        super.bind(holder);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)holder.cardView.getLayoutParams();

        // Side margins are 12 raw pixels, while the bottom margin is converted from dp. With 11 or
        // more items it is 16dp; with 10 or fewer it is 2dp.
        if (mTotal > 10) {
            params.setMargins(12, 0, 12, DisplayUtils.dpToPx(mActivity, 16));
        } else {
            params.setMargins(12, 0, 12, DisplayUtils.dpToPx(mActivity, 2));
        }
        // requestLayout is needed so the changed margins take effect on a card that was already
        // laid out for an earlier bind.
        holder.cardView.requestLayout();

        // The scale type is chosen only from whether a cover URL exists. A null URL uses CENTER.
        if (mShop.getCoverPhotoUrl() != null) {
            holder.mRestaurantImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            holder.mRestaurantImage.setScaleType(ImageView.ScaleType.CENTER);
        }

        // populateImage clears the image unless the URL passes StringUtils.isValid.
        populateImage(mShop.getCoverPhotoUrl(), holder.mRestaurantImage);
        holder.mRestaurantName.setText(mShop.getName());
        holder.mRestaurantAddress.setText(mShop.getFormattedAddress());

        String shopGenres = mShop.getGenres();
        // Both branches set visibility because holders are reused: a row hidden for one shop would
        // otherwise stay hidden for the next.
        if (shopGenres != null) {
            holder.mGenreLayout.setVisibility(View.VISIBLE);
            holder.mShopGenreText.setText(shopGenres);
        } else {
            holder.mGenreLayout.setVisibility(View.GONE);
        }

        // A missing halal info hides the whole row. Six known statuses each get their own label
        // and icon.
        if (mShop.getHalalInfo() != null) {
            String halalStatusText;
            holder.mHalalStatusLayout.setVisibility(View.VISIBLE);
            // The icon is made visible first because an earlier Others bind on this reused holder
            // may have left it gone.
            holder.mHalalStatusImage.setVisibility(View.VISIBLE);
            if (mShop.getHalalInfo().getStatus().equals(Shop.HalalStatus.HALAL_CERTIFIED)) {
                halalStatusText = "Halal Certified";
                holder.mHalalStatusImage.setImageResource(R.drawable.ic_halal_certified);

            } else if (mShop.getHalalInfo().getStatus().equals(Shop.HalalStatus.HALAL)) {
                halalStatusText = "Halal";
                holder.mHalalStatusImage.setImageResource(R.drawable.ic_halal);

            } else if (mShop.getHalalInfo().getStatus().equals(Shop.HalalStatus.HALAL_FRIENDLY)) {
                halalStatusText = "Halal Friendly";
                holder.mHalalStatusImage.setImageResource(R.drawable.ic_halal_friendly);

            } else if (mShop.getHalalInfo().getStatus().equals(Shop.HalalStatus.VEGETARIAN)) {
                halalStatusText = "Vegetarian";
                holder.mHalalStatusImage.setImageResource(R.drawable.ic_vegetarian);

            } else if (mShop.getHalalInfo().getStatus().equals(Shop.HalalStatus.VEGAN)) {
                halalStatusText = "Vegan";
                holder.mHalalStatusImage.setImageResource(R.drawable.ic_vegan);

            } else if (mShop.getHalalInfo().getStatus().equals(Shop.HalalStatus.VEGAN_FRIENDLY)) {
                halalStatusText = "Vegan Friendly";
                holder.mHalalStatusImage.setImageResource(R.drawable.ic_vegan_friendly);

            } else {
                // Any status outside the six above lands here, so the text shows Others and the
                // icon is hidden.
                halalStatusText = "Others";
                holder.mHalalStatusImage.setVisibility(View.GONE);
            }
            holder.mHalalStatusText.setText(halalStatusText);
        } else {
            holder.mHalalStatusLayout.setVisibility(View.GONE);
        }

        String statsText = mShop.getCountDescription(true);
        // A null description hides the stats row; otherwise the returned string is shown as is.
        if (statsText != null) {
            holder.mStatsLayout.setVisibility(View.VISIBLE);
            holder.mStatsText.setText(statsText);
        } else {
            holder.mStatsLayout.setVisibility(View.GONE);
        }

        // A shop that is not bookmarked gets the outline icon tinted white. A bookmarked shop gets
        // the filled icon with a fully transparent filter, so the drawable's own colors show.
        if (!mShop.isBookmarked()) {
            holder.mBookmarkButton.setImageResource(R.drawable.card_bookmark);
            holder.mBookmarkButton.setColorFilter(Color.WHITE);

        } else {
            holder.mBookmarkButton.setImageResource(R.drawable.card_bookmarked);
            holder.mBookmarkButton.setColorFilter(Color.argb(0, 0, 0, 0));
        }

        // The listener reads mShop when tapped, not when bound, so it always acts on the Shop's
        // current bookmark flag.
        holder.mBookmarkButton.setOnClickListener(view -> {
            if (UserSettings.isAnonymousUser() || mShop == null) {
                showSB();
                addAction();
                updateText("You need to login to proceed");
                dismissDuration();
                return;
            }

            // The local flag is flipped before the request starts, so the icon below changes at
            // once without waiting for the request. Both analytics calls pass the same fixed
            // source label.
            if (mShop.isBookmarked()) {
                mShop.setBookmarked(false);
                new UserAPI.Unbookmark(UserSettings.getUserId(), mShop).start();
                AnalyticsUtils.logShopUnbookmark(mShop, "User Profile");
            } else {
                mShop.setBookmarked(true);
                new UserAPI.Bookmark(UserSettings.getUserId(), mShop).start();
                AnalyticsUtils.logShopBookmark(mShop, "User Profile");
            }
            // The icon is redrawn from the new flag with the same two looks that bind uses.
            if (!mShop.isBookmarked()) {
                holder.mBookmarkButton.setImageResource(R.drawable.card_bookmark);
                holder.mBookmarkButton.setColorFilter(Color.WHITE);

            } else {
                holder.mBookmarkButton.setImageResource(R.drawable.card_bookmarked);
                holder.mBookmarkButton.setColorFilter(Color.argb(0, 0, 0, 0));
            }
        });

        // Tapping the card background clears the UserSettings finish flag and then opens
        // ShopDetailsActivity with this shop.
        holder.background.setOnClickListener(view -> {
            UserSettings.setFinishState(false);
            ShopDetailsActivity.Companion.open(mActivity, mShop);
        });
    }

    private void populateImage(String shopImageUrl, SimpleDraweeView view) {
        if (StringUtils.isValid(shopImageUrl)) {
            ImageUtils.setDraweeImage(view, shopImageUrl, 240);
        } else {
            // The null controller matters because holders are reused: without it, the previous
            // shop's image would stay on screen.
            view.setController(null);
        }
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_carousel_restaurant;
    }

    /**
     * Caches each child view once per inflated layout, so bind only reads these fields.
     */
    class RestaurantCarouselViewHolder extends EpoxyHolder {
        private CardView cardView;
        private LinearLayout background;
        private SimpleDraweeView mRestaurantImage;
        private ImageView mBookmarkButton;

        private TextView mRestaurantName;
        private TextView mRestaurantAddress;

        private RelativeLayout mGenreLayout;
        private TextView mShopGenreText;
        private RelativeLayout mHalalStatusLayout;
        private ImageView mHalalStatusImage;
        private TextView mHalalStatusText;
        private RelativeLayout mStatsLayout;
        private TextView mStatsText;

        @Override
        protected void bindView(View itemView) {
            cardView = itemView.findViewById(R.id.card_view);
            background = itemView.findViewById(R.id.card_shop_background_view);

            mRestaurantImage = itemView.findViewById(R.id.restaurant_image);
            mBookmarkButton = itemView.findViewById(R.id.bookmark_button);

            mRestaurantName = itemView.findViewById(R.id.restaurant_name_text);
            mRestaurantAddress = itemView.findViewById(R.id.restaurant_address_text);

            mGenreLayout = itemView.findViewById(R.id.text_shop_genre_layout);
            mShopGenreText = itemView.findViewById(R.id.text_shop_genre);
            mHalalStatusLayout = itemView.findViewById(R.id.text_shop_halal_status_layout);
            mHalalStatusImage = itemView.findViewById(R.id.image_shop_halal_status);
            mHalalStatusText = itemView.findViewById(R.id.text_shop_halal_status);
            mStatsLayout = itemView.findViewById(R.id.text_shop_stats_layout);
            mStatsText = itemView.findViewById(R.id.text_shop_stats);
        }
    }
}
