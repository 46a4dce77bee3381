/*
 * Shows an Explore section as a list of tiles that all use the item_explore_category layout.
 * Explore.type picks the data: "multiple_curations" gives one tile per curation, which opens that
 * curation's list, while any other type counts the items of the single curation. Only
 * "single_curation" with itemType "shop" and a Shop item is bound, and its tap opens shop details
 * and logs an analytics event. Both tap paths call UserSettings.setFinishState(false) before
 * opening the next screen.
 */
package com.renronix.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Curation;
import com.renronix.models.Explore;
import com.renronix.models.Shop;
import com.renronix.screens.explore.CurationListActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.UserSettings;

public class ExploreAdapter extends RecyclerView.Adapter<ExploreAdapter.ViewHolder> {

    private Context mContext;

    private Explore mExplore;

    private int mType;

    public ExploreAdapter(Context context, Explore explore) {
        mContext = context;
        mExplore = explore;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_category, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Returns the default type, so every row shares the one holder and layout.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Items of a single curation whose itemType is not "shop", or which are not Shop objects, are
     * not bound here.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String type = mExplore.type;
        // Type strings are compared exactly, so any other spelling falls through both branches.
        if (type.equals("multiple_curations")) {
            final Curation curation = mExplore.curations.get(position);
            holder.titleTextView.setText(curation.title);
            holder.backgroundImageView.setImageURI(Uri.parse(curation.smallBannerUrl));
            holder.background.setOnClickListener(v -> {
                UserSettings.setFinishState(false);
                CurationListActivity.Companion.openActivity(mContext, curation);
            });
        } else if (type.equals("single_curation")) {
            Curation curation = mExplore.curation;

            String itemType = curation.itemType;
            Object item = curation.items.get(position);
            if ("shop".equals(itemType)) {
                if (item instanceof Shop) {
                    final Shop shop = (Shop) item;
                    holder.titleTextView.setText(shop.getName());
                    // After the ImageUtils call, the image is set once more directly from the same
                    // URL.
                    ImageUtils.setDraweeImage(holder.backgroundImageView, shop.photoUrl, 80);
                    holder.backgroundImageView.setImageURI(Uri.parse(shop.photoUrl));
                    holder.background.setOnClickListener(v -> {
                        UserSettings.setFinishState(false);
                        ShopDetailsActivity.Companion.open(mContext, shop);
                        AnalyticsUtils.logExplorePopularPageShopTapped(shop);
                    });
                }
            }
        }
    }

    /**
     * Every type except "multiple_curations" reads curation.items, so for those types
     * mExplore.curation must be present.
     */
    @Override
    public int getItemCount() {
        if (mExplore.type.equals("multiple_curations")) {
            return mExplore.curations.size();
        }

        return mExplore.curation.items.size();
    }

    /**
     * Holds the title and image views; the whole item view is the tap target.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView backgroundImageView;
        TextView titleTextView;
        View background;
        public ViewHolder(View itemView) {
            super(itemView);

            titleTextView = (TextView)itemView.findViewById(R.id.text_title);
            backgroundImageView = (SimpleDraweeView)itemView.findViewById(R.id.image_item);
            background = itemView;
        }
    }
}
