/*
 * Renders one tile of a shop's photo carousel. The tile is either a photo, optionally dimmed with
 * a +N count of further photos, or an add tile when no photo is present. The constructor picks the
 * photo at the given index, links it back to the shop and switches to menu mode when openFrom
 * equals PhotoViewerActivity.MENU. Taps on the photo go to a grid or pager viewer depending on
 * hasMorePhoto. Taps on the add tile start photo selection through the hosting
 * ShopDetailsActivity.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Photo;
import com.renronix.models.Shop;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.DisplayUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;
import com.renronix.widgets.mediaselector.MediaSelectorActivity;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.ArrayList;

public class ShopCarouselPhotoViewModel extends EpoxyModelWithHolder<ShopCarouselPhotoViewModel.ShopCarouselPhotoViewHolder> {
    private Activity mActivity;
    private Shop mShop;
    private ArrayList<Photo> mShopPhotos;
    private int mIndex;
    private Photo mPhoto;
    /**
     * Stays empty unless a photo is found; bind shows the add tile in that case.
     */
    private String mPhotoUrl = "";
    private String mOpen;
    private boolean isMenuPhoto = false;
    private boolean hasMorePhoto;

    public ShopCarouselPhotoViewModel(Activity activity, Shop shop, ArrayList<Photo> allPhotos, int index, String openFrom, boolean hasMorePhoto) {
        this.mActivity = activity;
        this.mShop = shop;
        this.mShopPhotos = allPhotos;

        // The index is used only when the list exists and is not empty, and it must then lie
        // within the list's bounds. A null or empty list leaves mPhoto null.
        if (mShopPhotos != null) {
            if (mShopPhotos.size() != 0) {
                this.mIndex = index;
                this.mPhoto = mShopPhotos.get(this.mIndex);
            }
        }

        if (mPhoto != null) {
            this.mPhotoUrl = mPhoto.url;
            // Writes this shop into the Photo object held in the passed list, so anything else
            // holding that list sees it too.
            mPhoto.shop = mShop;
        }

        this.mOpen = openFrom;

        if (openFrom.equals(PhotoViewerActivity.MENU)) {
            isMenuPhoto = true;
        }
        this.hasMorePhoto = hasMorePhoto;
    }

    @Override
    public void bind(ShopCarouselPhotoViewHolder holder) {
        // Menu mode resizes the photo tile to 75 by 100dp and the add tile to 100dp tall, and
        // swaps the add icon and label. Non-menu tiles keep the layout's own sizes.
        if (isMenuPhoto) {
            ViewGroup.LayoutParams params = holder.shopImageLayout.getLayoutParams();
            Context context = holder.shopImageLayout.getContext();
            params.width = DisplayUtils.dpToPx(context, 75);
            params.height = DisplayUtils.dpToPx(context, 100);
            holder.shopImageLayout.setLayoutParams(params);
            holder.addImageView.setImageResource(R.drawable.carousel_add_menu);
            holder.addTextView.setText("Add new\nmenu");

            Context addLayoutContext = holder.addLayoutView.getContext();
            ViewGroup.LayoutParams addLayoutParams = holder.addLayoutView.getLayoutParams();
            addLayoutParams.height = DisplayUtils.dpToPx(addLayoutContext, 100);
            holder.addLayoutView.setLayoutParams(addLayoutParams);
        }

        if (!mPhotoUrl.isEmpty()) {
            holder.shopImageLayout.setVisibility(View.VISIBLE);
            ImageUtils.setDraweeImage(holder.shopImageView, mPhotoUrl, 100);

            holder.addLayoutView.setVisibility(View.GONE);

            // The +N label subtracts 4 from the matching count. For example, 10 shop photos read
            // +6; menu tiles use the menu photo count instead.
            if (hasMorePhoto) {
                holder.shopImageOverlay.setVisibility(View.VISIBLE);
                holder.shopImageText.setVisibility(View.VISIBLE);
                if (isMenuPhoto) {
                    holder.shopImageText.setText("+" + (mShop.getShopMenuPhotoCount() - 4));
                } else {
                    holder.shopImageText.setText("+" + (mShop.getShopPhotoCount() - 4));
                }
            } else {
                holder.shopImageOverlay.setVisibility(View.GONE);
                holder.shopImageText.setVisibility(View.GONE);
            }
        } else {
            holder.addLayoutView.setVisibility(View.VISIBLE);
            holder.shopImageLayout.setVisibility(View.GONE);
        }

        // Both listeners are set on every bind, whichever view is currently visible.
        holder.shopImageView.setOnClickListener(view -> openShopPhotoGallery(mOpen));

        holder.addLayoutView.setOnClickListener(view -> pushAddPhoto(false));
    }

    @Override
    protected ShopCarouselPhotoViewHolder createNewHolder() {
        return new ShopCarouselPhotoViewHolder();
    }

    private void openShopPhotoGallery(String openFrom) {
        UserSettings.setFinishState(false);
        ArrayList<String> photoTypes = new ArrayList<>();
        // Collects each photo type whose count is above zero. For example, types with counts 3, 0
        // and 2 yield the first and third type.
        for (Pair<String, Integer> typeCount : mShop.getShopPhotoTypeCounts()) {
            if (typeCount.second > 0) {
                photoTypes.add(typeCount.first);
            }
        }

        if (hasMorePhoto) {
            // Menu tiles discard the types collected above and limit the grid to the MENU type
            // only.
            if (isMenuPhoto) {
                photoTypes.clear();
                photoTypes.add(PhotoViewerActivity.MENU);
                PhotoViewerActivity.openShopPhotoGridActivity(mActivity, mShop, photoTypes, openFrom);
            } else {
                PhotoViewerActivity.openShopPhotoGridActivity(mActivity, mShop, photoTypes, openFrom);
            }
        } else {

            // Without more photos, a list of two or more opens a pager starting at this tile's
            // index, while a single photo opens the pager on just that photo.
            if (mShopPhotos.size() > 1) {
                PhotoViewerActivity.openPagerActivity(mActivity, mShopPhotos, mIndex);
            } else {
                PhotoViewerActivity.openPagerActivity(mActivity, mPhoto, false);
            }
        }
    }

    /**
     * For a signed-in user, the constructor's Activity must be a ShopDetailsActivity, because it
     * is cast here; both flags are set on it before the media selector opens. Anonymous users get
     * the login snackbar instead.
     */
    private void pushAddPhoto(boolean openUserDetails) {
        if (!UserSettings.isAnonymousUser()) {
            UserSettings.setFinishState(false);
            ShopDetailsActivity shopDetailsActivity = (ShopDetailsActivity) mActivity;
            shopDetailsActivity.setOpenUserDetails(openUserDetails);
            shopDetailsActivity.setSetToMenu(isMenuPhoto);
            MediaSelectorActivity.openActivity(mActivity);
            AnalyticsUtils.logAddPhotoButtonTapped();
        } else {
            Utils.INSTANCE.showLoginSnackbar(mActivity);
        }
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_shop_carousel_photo;
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        // Full span, so each tile takes a whole row of the grid.
        return totalSpanCount;
    }

    static class ShopCarouselPhotoViewHolder extends EpoxyHolder {
        SimpleDraweeView shopImageView;
        View addLayoutView;
        ImageView addImageView;
        TextView addTextView;
        FrameLayout shopImageLayout;
        TextView shopImageText;
        View shopImageOverlay;

        @Override
        protected void bindView(@NonNull View itemView) {
            shopImageView = itemView.findViewById(R.id.image_shop);
            addLayoutView = itemView.findViewById(R.id.layout_add);
            addImageView = itemView.findViewById(R.id.image_add);
            addTextView = itemView.findViewById(R.id.text_add);
            shopImageLayout = itemView.findViewById(R.id.image_shop_layout);
            shopImageOverlay = itemView.findViewById(R.id.image_shop_overlay);
            shopImageText = itemView.findViewById(R.id.image_shop_text);
        }
    }
}
