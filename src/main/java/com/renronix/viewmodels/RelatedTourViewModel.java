/*
 * Renders a shop's tour list as one full-width row: a title with the total count, an optional
 * "view all" link, and a horizontal carousel. The constructor stores the tours, the total and the
 * shop identity, and Epoxy calls createNewHolder, then the holder's bindView, then bind. The bind
 * step fills the holder's views from the stored state. The stored context must be an Activity,
 * because the view-all tap casts it to one.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.adapters.CarouselAdapter;
import com.renronix.listeners.HorizontalSpinnerViewListener;
import com.renronix.models.Tour;
import com.renronix.screens.home.experience.TourListActivity;
import com.renronix.utils.UserSettings;

import java.util.ArrayList;

public class RelatedTourViewModel extends EpoxyModelWithHolder<RelatedTourViewModel.RelatedTourViewHolder>
        implements HorizontalSpinnerViewListener {
    /**
     * Held as a Context but cast back to Activity when view-all is tapped; the constructor only
     * accepts an Activity, which keeps that cast valid.
     */
    private Context mContext;
    private ArrayList<Tour> mTours;
    private RecyclerView mRecyclerView;
    /**
     * The server-side count of tours, which can be larger than mTours.size(); the title and the
     * view-all rule use this value, not the list length.
     */
    private int toursTotal = 0;
    private String shopId;
    private String shopName;

    public RelatedTourViewModel(Activity context, ArrayList<Tour> tours, int total, String shopId, String shopName) {
        this.mContext = context;
        this.mTours = tours;
        this.toursTotal = total;
        this.shopId = shopId;
        this.shopName = shopName;
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_related_tour;
    }

    @Override
    protected RelatedTourViewModel.RelatedTourViewHolder createNewHolder() {
        return new RelatedTourViewModel.RelatedTourViewHolder();
    }

    @Override
    public void bind(RelatedTourViewHolder holder) {
        super.bind(holder);

        holder.titleText.setText("EXPERIENCES(" + toursTotal + ")");
        this.mRecyclerView = holder.recyclerView;
        // With an empty list only the title is set, so the view-all link and the carousel keep
        // whatever state the layout or an earlier bind left them in.
        if (!mTours.isEmpty()) {
            // Hide view all if there are at most 5 tours
            if (toursTotal > 5) {
                holder.viewAllText.setOnClickListener(v -> {
                    // The finish-state flag is cleared before the list screen is opened.
                    UserSettings.setFinishState(false);
                    TourListActivity.Companion.open((Activity) mContext, shopId, shopName);
                });
            } else {
                // For example, a total of 5 hides the link, while a total of 6 keeps it and
                // attaches the tap handler above.
                holder.viewAllText.setVisibility(View.GONE);
            }

            // A new adapter and layout manager are created on every bind. The adapter gets both
            // the total and the loaded count, for example 12 and 5 when only five tours were
            // fetched.
            CarouselAdapter adapter = new CarouselAdapter(mContext, mTours, toursTotal, mTours.size());
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public boolean shouldSaveViewState() {
        return true;
    }

    @Override
    public void processIsDone(ArrayList<Object> newList, boolean isDone) {

    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    public class RelatedTourViewHolder extends EpoxyHolder {
        private TextView titleText;
        private TextView viewAllText;
        private RecyclerView recyclerView;

        /**
         * Runs once per holder before bind, so the view references are ready when bind reads them.
         */
        @Override
        protected void bindView(View itemView) {
            titleText = itemView.findViewById(R.id.text_title);
            viewAllText = itemView.findViewById(R.id.text_view_all);
            recyclerView = itemView.findViewById(R.id.recycler_view);
        }
    }
}
