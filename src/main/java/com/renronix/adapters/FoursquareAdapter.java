/*
 * Shows venues as RecyclerView rows with an image, name and address, and reports a tapped row's
 * venue to one optional listener. Each holder keeps the venue it was last bound to, so a tap on a
 * recycled row reports the venue it shows now. The list is kept as passed, so changes to it show
 * only after the adapter is notified.
 */
package com.renronix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.FsVenue;

import java.util.ArrayList;

public class FoursquareAdapter extends RecyclerView.Adapter<FoursquareAdapter.ViewHolder> {

    private ArrayList<FsVenue> mFsVenues;

    /**
     * May be null; taps are then ignored.
     */
    private FoursquareListener mListener;

    /**
     * Can be set after rows are bound, since onClick reads the field at tap time.
     */
    public void setFoursquareListener(FoursquareListener listener) {
        mListener = listener;
    }

    // Constructor
    public FoursquareAdapter(ArrayList<FsVenue> venues) {
        mFsVenues = venues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_foursquare, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Binding is handed to the holder, which also wires the tap.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final FsVenue venue = mFsVenues.get(position);

        holder.bindItem(venue);
    }

    @Override
    public int getItemCount() {
        return mFsVenues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View view;
        private SimpleDraweeView imageView;
        private TextView nameTextView;
        private TextView addressTextView;

        private FsVenue mFsVenue;

        public ViewHolder(View v) {
            super(v);

            view = v;

            imageView = (SimpleDraweeView) v.findViewById(R.id.image_shop);
            nameTextView = (TextView) v.findViewById(R.id.text_shop_name);
            addressTextView = (TextView) v.findViewById(R.id.text_shop_address);
        }

        /**
         * Replaces mFsVenue on each bind and makes the holder itself the click listener for the
         * whole row.
         */
        void bindItem(final FsVenue venue) {

            mFsVenue = venue;

            nameTextView.setText(venue.getName());
            addressTextView.setText(venue.getAddress());
            imageView.setImageURI(venue.getImageURL());

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onFoursquareItemClicked(mFsVenue);
            }
        }
    }

    /**
     * Called with the venue of the tapped row.
     */
    public interface FoursquareListener {
        void onFoursquareItemClicked(FsVenue venue);
    }
}
