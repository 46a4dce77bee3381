/*
 * Shows a mixed list of nearby shops and mosques in one shared row layout, choosing how to bind
 * each row by the item's runtime type. Both kinds fill name, image, address and a distance line.
 * The click handler opens the matching detail screen and then logs the matching analytics event.
 * The list is typed as Object, so callers may put either model in it.
 */
package com.renronix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Mosque;
import com.renronix.models.Shop;
import com.renronix.screens.MosqueDetailsActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.ImageUtils;

import java.util.ArrayList;

public class NearbyAdapter extends ArrayAdapter<Object> {

  private Context mContext;

  public NearbyAdapter(Context context, ArrayList<Object> shops) {
    super(context, 0, shops);
    mContext = context;
  }

  public View getView(final int position, View convertView, ViewGroup parent) {
    final Object object = getItem(position);

    ViewHolder viewHolder;
    if (convertView == null) {
      // If we weren't given a view, inflate one
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_shop, parent, false);
      viewHolder = new ViewHolder(convertView);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }
    // Shops take their image from the photoUrl field, while mosques use getCoverPhotoUrl. Apart
    // from that, both branches fill the same four views.
    if (object instanceof Shop) {
      final Shop shop = (Shop) object;
      viewHolder.shopNameTextView.setText(shop.getName());
      ImageUtils.setDraweeImage(viewHolder.shopImageView, shop.photoUrl, 80);
      String address = shop.getFormattedAddress();
      viewHolder.shopAddressTextView.setText(address);
      viewHolder.shopInfoTextView.setText(shop.getFormattedDistance());
      // Navigation starts before the view is logged, and both happen on the same tap.
      viewHolder.shopLayout.setOnClickListener(view -> {
        ShopDetailsActivity.Companion.open(mContext, shop);
        AnalyticsUtils.logNearbyShopViewed(shop);
      });
    } else if (object instanceof Mosque) {
      final Mosque mosque = (Mosque) object;
      viewHolder.shopNameTextView.setText(mosque.getName());
      ImageUtils.setDraweeImage(viewHolder.shopImageView, mosque.getCoverPhotoUrl(), 80);
      String address = mosque.getFormattedAddress();
      viewHolder.shopAddressTextView.setText(address);
      viewHolder.shopInfoTextView.setText(mosque.getFormattedDistance());
      viewHolder.shopLayout.setOnClickListener(view -> {
        MosqueDetailsActivity.open(mContext, mosque);
        AnalyticsUtils.logNearbyMosqueViewed(mosque);
      });

    }
    return convertView;
  }

  /**
   * This is a non-static inner class, so each holder keeps a reference to its adapter while
   * caching the row's views.
   */
  public class ViewHolder {
    private SimpleDraweeView shopImageView;
    private TextView shopNameTextView;
    private TextView shopAddressTextView;
    private TextView shopInfoTextView;
    /**
     * Typed as a plain View because only a click listener is set on it.
     */
    private View shopLayout;

    public ViewHolder(View view) {
      shopImageView = view.findViewById(R.id.image_shop);
      shopNameTextView = view.findViewById(R.id.text_shop_name);
      shopAddressTextView = view.findViewById(R.id.text_shop_address);
      shopInfoTextView = view.findViewById(R.id.text_shop_info);
      shopLayout = view.findViewById(R.id.layout_shop_info);

    }
  }
}
