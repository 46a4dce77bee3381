/*
 * Renders one tour as a card in a carousel-style Epoxy list: cover image, name and a starting
 * price in yen, with the card's bottom margin depending on how many tours the carousel holds.
 * Tapping the card sets the finish state in UserSettings to false and then opens the tour's
 * details.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Tour;
import com.renronix.screens.home.experience.TourDetailsActivity;
import com.renronix.utils.DisplayUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.UserSettings;

public class TourCarouselViewModel extends EpoxyModelWithHolder<TourCarouselViewModel.TourCarouselViewHolder> {

    private Activity mActivity;
    private Tour mTour;
    /**
     * Number of tours in the carousel; above 5 the card gets a 16 dp bottom margin, otherwise 2
     * dp.
     */
    private int mTotal;

    public TourCarouselViewModel(Activity activity, Tour tour, int total) {
        mActivity = activity;
        mTour = tour;
        mTotal = total;
    }

    @Override
    protected TourCarouselViewHolder createNewHolder() {
        return new TourCarouselViewHolder();
    }

    class TourCarouselViewHolder extends EpoxyHolder {
        private SimpleDraweeView mTourImage;
        private TextView mTourName;
        private TextView mTourPrice;
        private CardView cardView;
        private LinearLayout background;

        @Override
        protected void bindView(View itemView) {
            cardView = itemView.findViewById(R.id.card_view);
            background = itemView.findViewById(R.id.layout_carousel_tour);
            mTourImage = itemView.findViewById(R.id.tour_image);
            mTourName = itemView.findViewById(R.id.tour_name);
            mTourPrice = itemView.findViewById(R.id.price_text);
        }
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_carousel_tour;
    }

    @Override
    public void bind(TourCarouselViewHolder holder) {
        super.bind(holder);
        // The card's parent must give it margin params, otherwise this cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.cardView.getLayoutParams();
        if (mTotal > 5) {
            // With 6 tours the bottom margin is 16 dp; with 3 tours it is 2 dp.
            layoutParams.setMargins(12, 0, 12, DisplayUtils.dpToPx(mActivity, 16));
        } else {
            layoutParams.setMargins(12, 0, 12, DisplayUtils.dpToPx(mActivity, 2));
        }
        // Editing the params object alone does not start a new layout pass, so the card is asked
        // to lay out again.
        holder.cardView.requestLayout();
        ImageUtils.setDraweeImage(holder.mTourImage, mTour.getCoverPhotoUrl(), 240);

        // Every occurrence of the encoded sequence in the name is replaced by a space before
        // display; names without it are shown unchanged.
        if (mTour.getName().contains("%e2%98%86")) {
            String editedName = mTour.getName().replace("%e2%98%86", " ");
            holder.mTourName.setText(editedName);
        } else {
            holder.mTourName.setText(mTour.getName());
        }
        // The text is "From" followed by the yen sign and the tour's minimum price text.
        holder.mTourPrice.setText("From \u00A5" + mTour.getMinPriceText());
        holder.background.setOnClickListener(v -> {
            // The finish state is set to false before the details screen is opened.
            UserSettings.setFinishState(false);
            TourDetailsActivity.Companion.open(mActivity, mTour, true);
        });
    }
}
