/*
 * Renders one tour as an Epoxy list card: Epoxy creates a TourViewHolder whose bindView caches the
 * item_tour views, and bind fills them from the Tour given to the constructor. bind sets the cover
 * photo, name, HTML description, price, location and duration, and makes the whole card open the
 * tour details screen.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Tour;
import com.renronix.screens.home.experience.TourDetailsActivity;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.LocationUtils;
import com.renronix.utils.StringUtils;

import java.text.DecimalFormat;

public class TourViewModel extends EpoxyModelWithHolder<TourViewModel.TourViewHolder> {

    private Activity mActivity;
    private Tour mTour;

    public TourViewModel(Activity activity, Tour tour) {
        mActivity = activity;
        mTour = tour;
    }

    @Override
    protected TourViewHolder createNewHolder() {
        return new TourViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.item_tour;
    }

    @Override
    public void bind(TourViewHolder holder) {
        super.bind(holder);

        // A missing or invalid cover URL leaves the image INVISIBLE rather than GONE, so the card
        // keeps the image's space.
        populateImage(mTour.getCoverPhotoUrl(), holder.mTourImage);

        // When the name contains the marker string, every occurrence of the encoded sequence is
        // replaced by a space; names without the marker are shown unchanged.
        if (mTour.getName().contains("!%e2%98%86")) {
            String tourName = mTour.getName().replace("%e2%98%86", " ");
            holder.mTourTitle.setText(tourName);
        } else {
            holder.mTourTitle.setText(mTour.getName());
        }

        // "#.##" keeps at most two decimals and drops trailing zeros, and grouping in threes adds
        // separators in large values, so 12345.5 shows as 12,345.5 where the locale's separator is
        // a comma.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        decimalFormat.setGroupingUsed(true);
        decimalFormat.setGroupingSize(3);
        holder.mTourDesc.setText(Html.fromHtml(mTour.getDetails()));

        // When the minimum and maximum prices match, a single yen-prefixed price is shown; a range
        // falls back to the tour's own price string.
        if (mTour.getMinPrice() == mTour.getMaxPrice()) {
            holder.mTourPrice.setText("¥" + decimalFormat.format(mTour.getMinPrice()));
        } else {
            holder.mTourPrice.setText(mTour.getPrice());
        }

        // The country code is resolved to a country name before it is joined after the city and
        // state.
        holder.mTourLocation.setText(mTour.getCity() + ", " + mTour.getState() + ", " + LocationUtils.getCountryNameByCode(mActivity, mTour.getCountry()));

        // Shows the duration in hours, then the from and to values.
        holder.mTourDuration.setText(mTour.getDuration() + "h" + " . " + mTour.getFrom() + " - " + mTour.getTo());

        holder.mBackground.setOnClickListener(view -> TourDetailsActivity.Companion.open(mActivity, mTour, false));
    }

    private void populateImage(String url, SimpleDraweeView view) {
        if (StringUtils.isValid(url)) {
            ImageUtils.setDraweeImage(view, url, 240);
            view.setVisibility(View.VISIBLE);
        } else  {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public class TourViewHolder extends EpoxyHolder {
        private SimpleDraweeView mTourImage;
        private TextView mTourTitle;
        private TextView mTourDesc;
        private TextView mTourPrice;
        private TextView mTourDuration;
        private TextView mTourLocation;
        private LinearLayout mBackground;

        @Override
        protected void bindView(View itemView) {
            mBackground = itemView.findViewById(R.id.background);
            mTourImage = itemView.findViewById(R.id.tour_image);
            mTourTitle = itemView.findViewById(R.id.title_text);
            mTourDesc = itemView.findViewById(R.id.desc_text);
            mTourPrice = itemView.findViewById(R.id.price_text);
            mTourLocation = itemView.findViewById(R.id.location_text);
            mTourDuration = itemView.findViewById(R.id.duration_text);
        }
    }
}
