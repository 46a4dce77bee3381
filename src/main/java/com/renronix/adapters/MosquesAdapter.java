/*
 * Lists mosques as compact rows with cover image, name and address, and opens a mosque's detail
 * screen on tap after setting the finish state to false. At most sixty rows are exposed through
 * getCount. The adapter also stores current and total page numbers for callers, which getView does
 * not read.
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
import com.renronix.models.Mosque;
import com.renronix.screens.MosqueDetailsActivity;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.UserSettings;

import java.util.ArrayList;

public class MosquesAdapter extends ArrayAdapter<Mosque> {

    private Context context;
    private ArrayList<Mosque> mosques;
    /**
     * Paging counters held for callers. They default to 0 and are only read back through the
     * getters.
     */
    private int currentPage;
    private int totalPage;

    public MosquesAdapter(Context context, ArrayList<Mosque> mosques) {
        super(context, 0, mosques);
        this.context = context;
        this.mosques = mosques;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final Mosque mosque = getItem(position);
        final MosquesAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            // If we weren't given a view, inflate one
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_mosque, parent, false);
            viewHolder = new MosquesAdapter.ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MosquesAdapter.ViewHolder) convertView.getTag();
        }
        // On reuse the holder comes from the view's tag. The null check skips binding when a view
        // without a holder is passed in.
        if (viewHolder != null) {
            ImageUtils.setDraweeImage(viewHolder.mImageView, mosque.getCoverPhotoUrl(), 80);
            viewHolder.mName.setText(mosque.getName());
            viewHolder.mDetail.setText(mosque.getFormattedAddress());
            // The finish state is set to false before the detail screen opens, the same order the
            // grid and news adapters use.
            viewHolder.mView.setOnClickListener(view -> {
                UserSettings.setFinishState(false);
                MosqueDetailsActivity.open(context, mosque);
            });
        }
        return convertView;
    }

    static class ViewHolder {
        private LinearLayout mView;
        private SimpleDraweeView mImageView;
        private TextView mName;
        private TextView mDetail;


        ViewHolder(View v) {
            mView = v.findViewById(R.id.view);
            mImageView = v.findViewById(R.id.image);
            mName = v.findViewById(R.id.name);
            mDetail = v.findViewById(R.id.detail);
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
     * Caps the list at 60 rows. With 75 mosques, only indices 0 to 59 are ever bound.
     */
    @Override
    public int getCount() {
        if (mosques.size() > 60) {
            return 60;
        }
        return mosques.size();
    }
}
