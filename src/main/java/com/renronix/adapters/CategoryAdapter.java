/*
 * Works in one of two modes chosen by the constructor: the curation constructor sets only
 * mCurations and the landmark one only mLandmarks. Every method tests mCurations for null first
 * and otherwise reads mLandmarks, so count, item and cell all come from the same list, and getView
 * binds a reused cell through the holder kept in its tag.
 */
package com.renronix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Curation;
import com.renronix.models.Landmark;
import com.renronix.screens.explore.CurationListActivity;
import com.renronix.screens.home.landmark.LandmarkListActivity;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.UserSettings;

import java.util.ArrayList;

/**
 * Grid of food categories (curations) or of landmarks, each cell a banner with its name. A tap
 * opens the curation's list, or the shops around the landmark. The list is held, not copied, so
 * the screen refills it and calls notifyDataSetChanged.
 */
public class CategoryAdapter extends BaseAdapter {

    private Activity mActivity;
    /**
     * Exactly one of these two lists is set; the other stays null and marks the mode.
     */
    private ArrayList<Curation> mCurations;
    private ArrayList<Landmark> mLandmarks;

    public CategoryAdapter(Activity activity, ArrayList<Curation> curations) {
        mActivity = activity;
        mCurations = curations;
    }

    /**
     * The int only tells this constructor apart from the curation one.
     */
    public CategoryAdapter(Activity activity, ArrayList<Landmark> landmarks, int type) {
        mActivity = activity;
        mLandmarks = landmarks;
    }

    @Override
    public int getCount() {
        // A curation list that is empty still counts as curation mode, giving a count of 0.
        if (mCurations != null) {
            return mCurations.size();
        }
        return mLandmarks.size();
    }

    @Override
    public Object getItem(int position) {
        if (mCurations != null) {
            return mCurations.get(position);
        }
        return mLandmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item when the screen refills the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new cell is inflated only when the list has none to reuse; its holder rides in the tag
        // so findViewById runs once per cell.
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_explore_category, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The listener is set on every bind, so a recycled cell opens what it shows now.
        if (mCurations != null) {
            final Curation curation = mCurations.get(position);
            viewHolder.titleTextView.setText(curation.title);
            ImageUtils.setDraweeImage(viewHolder.imageView, curation.smallBannerUrl, 240);
            viewHolder.background.setOnClickListener(v -> {
                UserSettings.setFinishState(false);
                CurationListActivity.Companion.openActivity(mActivity, curation);
            });
        } else {
            final Landmark landmark = mLandmarks.get(position);
            viewHolder.titleTextView.setText(landmark.getName());
            ImageUtils.setDraweeImage(viewHolder.imageView, landmark.getUrlPicture(), 240);
            viewHolder.background.setOnClickListener(v -> {
                UserSettings.setFinishState(false);
                // The landmark list screen gets the name, position, radius and picture rather than
                // the landmark itself.
                LandmarkListActivity.Companion.openActivity(mActivity, landmark.getName(), landmark.getGps(),
                        landmark.getRadius(), landmark.getUrlPicture());
            });
        }
        return convertView;
    }

    static class ViewHolder {
        View background;
        SimpleDraweeView imageView;
        TextView titleTextView;

        ViewHolder(View v) {
            // The holder's background is the inflated root, so the click listener covers the whole
            // cell.
            background = v;
            imageView = v.findViewById(R.id.image_item);
            titleTextView = v.findViewById(R.id.text_title);
        }
    }
}
