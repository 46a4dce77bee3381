/*
 * Lists visited shops as rows with image, name and address, drawing connector lines above and
 * below each row so the list reads as a timeline. Rows are capped at sixty. Whether the last row
 * closes the line depends on the page counters that callers set through the accessors. Tapping a
 * row opens the shop's detail screen for the item at that position.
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
import com.renronix.models.Shop;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.ImageUtils;

import java.util.ArrayList;

public class HistoryAdapter extends ArrayAdapter<Shop> {
    private Context context;
    private ArrayList<Shop> histories;
    /**
     * Both counters start at 0, so until callers set them they compare equal and the final row is
     * treated as the end.
     */
    private int currentPage;
    private int totalPage;

    public HistoryAdapter(Context context, ArrayList<Shop> histories){
        super(context, 0, histories);
        this.context = context;
        this.histories = histories;

    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        final Shop history = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_history, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (viewHolder != null) {
            ImageUtils.setDraweeImage(viewHolder.imageShop, history.getCoverPhotoUrl(), 80);
            viewHolder.nameShop.setText(history.getName());
            viewHolder.locationShop.setText(history.getFormattedAddress());
            // The line rules apply in order. The first row hides its upper line. The last row
            // hides its lower line only when the current page equals the total page. Row 59, the
            // last one getCount can expose, also hides its lower line. With 3 items and pages 2 of
            // 2: row 0 hides above, row 1 shows both, and row 2 hides below. With pages 2 of 3,
            // row 2 shows both lines.
            if (position == 0) {
                viewHolder.aboveLine.setVisibility(View.INVISIBLE);
                viewHolder.belowLine.setVisibility(View.VISIBLE);
            } else if (position == histories.size() - 1 && getTotalPage() == getCurrentPage()){
                viewHolder.aboveLine.setVisibility(View.VISIBLE);
                viewHolder.belowLine.setVisibility(View.INVISIBLE);
            } else if (position == 59) {
                viewHolder.aboveLine.setVisibility(View.VISIBLE);
                viewHolder.belowLine.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.aboveLine.setVisibility(View.VISIBLE);
                viewHolder.belowLine.setVisibility(View.VISIBLE);
            }
            // This check runs after the chain, so a lone row drops both lines, overriding the
            // first-row case.
            if (histories.size() == 1) {
                viewHolder.aboveLine.setVisibility(View.INVISIBLE);
                viewHolder.belowLine.setVisibility(View.INVISIBLE);
            }
            // The shop is looked up from the position at tap time, and pushViewShop ignores a null
            // item.
            viewHolder.background.setOnClickListener(view -> pushViewShop(position));
        }
        return convertView;
    }

    static class ViewHolder {
        private LinearLayout background;
        private SimpleDraweeView imageShop;
        private TextView nameShop;
        private TextView locationShop;
        private View aboveLine;
        private View belowLine;

        ViewHolder(View v) {
            background = v.findViewById(2131296385);
            imageShop = v.findViewById(R.id.image_shop);
            nameShop = v.findViewById(R.id.text_shop_name);
            locationShop = v.findViewById(R.id.text_shop_address);
            aboveLine = v.findViewById(R.id.view_layer_above);
            belowLine = v.findViewById(R.id.view_layer_below);
        }
    }

    private void pushViewShop(int position) {
        final Shop shop = getItem(position);
        if (shop != null) {
            ShopDetailsActivity.Companion.open(context, shop);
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

    /**
     * Limits the visible rows to the first 60 even when the backing list is longer. The remaining
     * entries stay in the list but are never bound.
     */
    @Override
    public int getCount() {
        if (histories.size() > 60) {
            return 60;
        }
        return histories.size();
    }

}
