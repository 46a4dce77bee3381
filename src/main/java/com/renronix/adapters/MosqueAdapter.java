/*
 * Binds Mosque items into the shared shop row layout: cover image, name, a line of distance plus
 * address, and a type line with the shop count appended. The extra info text is hidden. Tapping
 * the row opens the mosque's detail screen. Items come from the list given to ArrayAdapter, and
 * views are reused through a holder stored in the view's tag.
 */
package com.renronix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.listeners.CommentListener;
import com.renronix.models.Mosque;
import com.renronix.screens.MosqueDetailsActivity;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.StringUtils;

import java.util.ArrayList;
import java.util.Objects;

public class MosqueAdapter extends ArrayAdapter<Mosque> {

    private Context mContext;
    public CommentListener commentListener;

    public MosqueAdapter(Context context, ArrayList<Mosque> mosques) {
        super(context, 0, mosques);
        mContext = context;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Mosque mosque = getItem(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            // If we weren't given a view, inflate one
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_shop, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // requireNonNull throws NullPointerException if the adapter yields a null item, before any
        // text is set.
        ImageUtils.setDraweeImage(viewHolder.shopImageView, Objects.requireNonNull(mosque).getCoverPhotoUrl(), 80);
        viewHolder.shopNameTextView.setText(mosque.getName());
        // Distance and address are joined with a comma. If the helpers return "1.2 km" and "Main
        // St", the row shows "1.2 km, Main St".
        viewHolder.shopAddressTextView.setText(mosque.getFormattedDistance() + ", " + mosque.getFormattedAddress());
        viewHolder.shopNameTextView.setText(mosque.getName());
        // The layout is shared with shop rows, but the info line is not used here, so it is
        // collapsed with GONE.
        viewHolder.shopInfoTextView.setVisibility(View.GONE);
        // The count text is concatenated with no separator, so any spacing has to come from
        // getShopCountToPrint itself.
        viewHolder.shopTypeTextView.setText("Type: " + StringUtils.capitalizeFirstCharacter(mosque.getType()) + mosque.getShopCountToPrint());
        // mosque is effectively final, so the lambda captures the item of this particular bind.
        viewHolder.backgroundLayout.setOnClickListener(view -> MosqueDetailsActivity.open(mContext, mosque));
        return convertView;
    }

    public static class ViewHolder {
        private LinearLayout backgroundLayout;
        private SimpleDraweeView shopImageView;
        private TextView shopTypeTextView;
        private TextView shopNameTextView;
        private TextView shopAddressTextView;
        private TextView shopInfoTextView;

        public ViewHolder(View view) {
            shopImageView = view.findViewById(R.id.image_shop);
            shopNameTextView = view.findViewById(R.id.text_shop_name);
            shopAddressTextView = view.findViewById(R.id.text_shop_address);
            shopInfoTextView = view.findViewById(R.id.text_shop_info);
            shopTypeTextView = view.findViewById(R.id.text_shop_type);
            backgroundLayout = view.findViewById(R.id.layout_shop_info);

        }
    }
}
