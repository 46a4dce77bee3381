/*
 * Lists feed entries of mixed kinds in a ListView, letting each IFeed supply its own layout
 * resource and view holder. getItemViewType returns the feed's getFeedType, so the ListView only
 * hands back a recycled view built for the same kind. The review and photo listener fields are
 * public, and configure receives this adapter on every bind.
 */
package com.renronix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renronix.adapters.viewholders.FeedViewHolder;
import com.renronix.listeners.PhotoListener;
import com.renronix.listeners.ReviewListener;
import com.renronix.models.IFeed;

import java.util.ArrayList;
import java.util.Objects;

public class FeedAdapter extends ArrayAdapter<IFeed> {

    public ReviewListener reviewListener;
    public PhotoListener photoListener;

    // Constructor
    public FeedAdapter(Context context, ArrayList<IFeed> feeds) {
        super(context, 0, feeds);
    }

    @Override
    public int getItemViewType(int position) {
        // The value must lie from 0 to 3 to fit getViewTypeCount; a null item throws here.
        return Objects.requireNonNull(getItem(position)).getFeedType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        LayoutInflater inflater = LayoutInflater.from(getContext());

        IFeed feed = getItem(position);

        // Get viewHolder
        FeedViewHolder viewHolder;
        // A view is inflated only when none is recycled; otherwise the holder stored in the tag is
        // reused, which relies on recycling by view type.
        if (convertView == null) {
            // Inflate view
            convertView = inflater.inflate(Objects.requireNonNull(feed).getViewResource(), parent, false);

            // Get view holder
            viewHolder = feed.getViewHolder(getContext(), convertView);

            // Set tag to view
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (FeedViewHolder) convertView.getTag();

        }

        // Runs for new and recycled views alike, so every bind refreshes the row.
        viewHolder.configure(getContext(), feed, position, this);

        return convertView;
    }

    public void setReviewListener(ReviewListener listener) {
        reviewListener = listener;
    }

    public void setPhotoListener(PhotoListener listener) {
        photoListener = listener;
    }

    /**
     * Must match the number of distinct values getFeedType can return.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }
}
