/*
 * Shows one similar shop as a full-width Epoxy row: cover photo, name, a line with distance,
 * genres and " Restaurant", and a line with the review count, city and state. The distance comes
 * from the user location passed to the constructor and is left out when that location is null.
 * Tapping the row opens the shop's details and logs an analytics event.
 */
package com.renronix.viewmodels;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Shop;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.Utils;

public class SimilarShopViewModel extends EpoxyModelWithHolder<SimilarShopViewModel.SimilarShopViewHolder> {

    private Context mContext;

    private Shop mShop;

    /**
     * May be null; bind then leaves the distance prefix empty.
     */
    private Location mUserLocation;

    public SimilarShopViewModel(Context context, Shop shop, Location location) {
        mContext = context;
        mShop = shop;
        mUserLocation = location;
    }

    @Override
    public void bind(SimilarShopViewHolder holder) {
        holder.nameTextView.setText(mShop.getName());

        String coverPhotoUrl = mShop.getCoverPhotoUrl();
        // Without a cover URL the controller is cleared so a recycled holder does not keep another
        // shop's image.
        if (coverPhotoUrl != null) {
            holder.shopImageView.setImageURI(Uri.parse(coverPhotoUrl));
        } else {
            holder.shopImageView.setController(null);
        }

        String distance = "";
        String reviews = "";

        if (mUserLocation != null) {
            // Built with an empty provider name only to hold the shop's coordinate for distanceTo,
            // which returns meters.
            Location shopLocation = new Location("");
            shopLocation.setLatitude(mShop.getCoordinate().getLatitude());
            shopLocation.setLongitude(mShop.getCoordinate().getLongitude());

            float distanceInMeters = mUserLocation.distanceTo(shopLocation);
            // Anything beyond 100,000 m reads as the fixed "Over 100km, "; shorter distances, such
            // as 1500 m, go through Utils.formatDistance and get ", " appended.
            if (distanceInMeters > 100000) {
                distance = "Over 100km, ";
            } else {
                distance = Utils.formatDistance(distanceInMeters) + ", ";
            }
        }
        // Zero reviews leave the prefix empty; a count of 1 gives "1 review, " and 12 gives "12
        // reviews, ".
        if (mShop.getReviewCount() != 0) {
            reviews = mShop.getReviewCount() + " reviews, ";
            if (mShop.getReviewCount() == 1) {
                reviews = mShop.getReviewCount() + " review, ";
            }
        }
        // With distance "Over 100km, " and genres "Sushi" this line reads "Over 100km, Sushi
        // Restaurant".
        holder.infoTextView.setText(distance + mShop.getGenres() + " Restaurant");

        holder.addressTextView.setText(reviews + mShop.getCity() + ", " + mShop.getState());

        holder.backgroundView.setOnClickListener(view -> {
            ShopDetailsActivity.Companion.open(mContext, mShop);
            AnalyticsUtils.logSimilarShopViewed(mShop);
        });
    }

    @Override
    protected SimilarShopViewHolder createNewHolder() {
        return new SimilarShopViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_similar_shop;
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    static class SimilarShopViewHolder extends EpoxyHolder {
        SimpleDraweeView shopImageView;
        TextView nameTextView;
        TextView infoTextView;
        TextView addressTextView;
        LinearLayout backgroundView;

        @Override
        protected void bindView(@NonNull View itemView) {
            shopImageView = itemView.findViewById(R.id.image_shop);
            nameTextView = itemView.findViewById(R.id.text_shop_name);
            infoTextView = itemView.findViewById(R.id.text_shop_type);
            addressTextView = itemView.findViewById(R.id.text_shop_address);
            backgroundView =  itemView.findViewById(R.id.layout_shop_info);
        }
    }
}
