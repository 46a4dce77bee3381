/*
 * Shows one shop as a carousel card with its photo and name, and opens the shop details screen
 * when tapped. The model holds only the activity and shop, and bind copies them into the reused
 * holder each time.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Shop;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.UserSettings;

public class NewRestaurantCarouselViewModel extends EpoxyModelWithHolder<NewRestaurantCarouselViewModel.NewRestaurantCarouselViewHolder> {

    private Activity mActivity;
    private Shop mShop;

    public NewRestaurantCarouselViewModel(Activity activity, Shop shop) {
        this.mActivity = activity;
        this.mShop = shop;
    }

    @Override
    protected NewRestaurantCarouselViewHolder createNewHolder() {
        return new NewRestaurantCarouselViewHolder();
    }

    @Override
    public void bind(NewRestaurantCarouselViewHolder holder) {
        super.bind(holder);

        // Reads the shop's photoUrl field directly and passes 240 through to ImageUtils unchanged.
        ImageUtils.setDraweeImage(holder.mRestaurantImage, mShop.photoUrl, 240);

        holder.mRestaurantNameText.setText(mShop.getName());

        // Same order as the mosque card: clear the finish flag first, then open details for this
        // model's shop.
        holder.background.setOnClickListener(v -> {
            UserSettings.setFinishState(false);
            ShopDetailsActivity.Companion.open(mActivity, mShop);
        });
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_carousel_new_restaurant;
    }

    class NewRestaurantCarouselViewHolder extends EpoxyHolder {
        private SimpleDraweeView mRestaurantImage;
        private TextView mRestaurantNameText;
        private LinearLayout background;

        @Override
        protected void bindView(View itemView) {
            background = itemView.findViewById(R.id.background);
            mRestaurantImage = itemView.findViewById(R.id.restaurant_image);
            mRestaurantNameText = itemView.findViewById(R.id.restaurant_name_text);
        }
    }
}
