/*
 * Draws one mosque card in a carousel: cover image, name and formatted address, with a bottom
 * margin that depends on the total count given by the caller. Tapping the card clears the finish
 * flag in UserSettings and opens the mosque details screen for this model's mosque.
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
import com.renronix.models.Mosque;
import com.renronix.screens.MosqueDetailsActivity;
import com.renronix.utils.DisplayUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.UserSettings;

public class MosqueCarouselViewModel extends EpoxyModelWithHolder<MosqueCarouselViewModel.MosqueCarouselViewHolder> {

    private Activity mActivity;
    private Mosque mMosque;
    private int mTotal;

    public MosqueCarouselViewModel(Activity activity, Mosque mosque, int total) {
        this.mActivity = activity;
        this.mMosque = mosque;
        this.mTotal = total;
    }

    @Override
    protected MosqueCarouselViewHolder createNewHolder() {
        return new MosqueCarouselViewHolder();
    }

    @Override
    public void bind(MosqueCarouselViewHolder holder) {
        super.bind(holder);

        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) holder.cardView.getLayoutParams();

        // Example: mTotal 11 gives a 16dp bottom margin, and 10 or fewer gives 2dp; the side
        // margins of 12 are passed as they are, without dp conversion.
        if (mTotal > 10) {
            marginLayoutParams.setMargins(12, 0, 12, DisplayUtils.dpToPx(mActivity,16));
        } else {
            marginLayoutParams.setMargins(12, 0, 12, DisplayUtils.dpToPx(mActivity,2));
        }

        // Changing the layout params in place does not re-measure the card, so requestLayout is
        // needed for the new margins to apply.
        holder.cardView.requestLayout();

        ImageUtils.setDraweeImage(holder.mMosqueImage, mMosque.getCoverPhotoUrl(), 240);

        holder.mMosqueName.setText(mMosque.getName());
        holder.mMosqueAddress.setText(mMosque.getFormattedAddress());

        // The finish flag is cleared before the details screen opens.
        holder.background.setOnClickListener(v -> {
            UserSettings.setFinishState(false);
            MosqueDetailsActivity.open(mActivity, mMosque);
        });
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_carousel_mosque;
    }

    class MosqueCarouselViewHolder extends EpoxyHolder {
        private CardView cardView;
        private LinearLayout background;
        private SimpleDraweeView mMosqueImage;
        private TextView mMosqueName, mMosqueAddress;

        @Override
        protected void bindView(View itemView) {
            cardView = itemView.findViewById(R.id.card_view);
            background = itemView.findViewById(R.id.background);
            mMosqueImage = itemView.findViewById(R.id.mosque_image);
            mMosqueName = itemView.findViewById(R.id.mosque_name);
            mMosqueAddress = itemView.findViewById(R.id.mosque_address);
        }
    }
}
