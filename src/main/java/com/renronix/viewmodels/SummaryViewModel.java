/*
 * Displays a listing's guest, bedroom, bed and bathroom counts as one full-width Epoxy row. The
 * counts arrive as ready-made strings and bind copies each into its own label, so any wording or
 * units must already be part of those strings.
 */
package com.renronix.viewmodels;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;

public class SummaryViewModel extends EpoxyModelWithHolder<SummaryViewModel.SummaryViewHolder> {

    /**
     * Kept exactly as passed to the constructor; a null value gives an empty label, since
     * TextView.setText shows null as empty text.
     */
    private String mGuestsCount;

    private String mBedroomsCount;

    private String mBedsCount;

    private String mBathroomsCount;

    public SummaryViewModel(String guestsCount, String bedroomsCount, String bedsCount, String bathroomsCount) {
        mGuestsCount = guestsCount;
        mBedroomsCount = bedroomsCount;
        mBedsCount = bedsCount;
        mBathroomsCount = bathroomsCount;
    }

    @Override
    public void bind(SummaryViewHolder holder) {
        holder.guestsCountTextView.setText(mGuestsCount);
        holder.bedroomsCountTextView.setText(mBedroomsCount);
        holder.bedsCountTextView.setText(mBedsCount);
        holder.bathroomsCountTextView.setText(mBathroomsCount);
    }

    @Override
    protected SummaryViewHolder createNewHolder() {
        return new SummaryViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_summary;
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        // Full span, so the summary never shares a grid row with other items.
        return totalSpanCount;
    }

    /**
     * Static, so it holds no reference to the model; bindView finds the four labels by id in
     * viewmodel_summary.
     */
    static class SummaryViewHolder extends EpoxyHolder {
        TextView guestsCountTextView;
        TextView bedroomsCountTextView;
        TextView bedsCountTextView;
        TextView bathroomsCountTextView;

        @Override
        protected void bindView(@NonNull View itemView) {
            guestsCountTextView = itemView.findViewById(R.id.label_guests_count);
            bedroomsCountTextView = itemView.findViewById(R.id.label_bedrooms_count);
            bedsCountTextView = itemView.findViewById(R.id.label_beds_count);
            bathroomsCountTextView = itemView.findViewById(R.id.label_bathrooms_count);
        }
    }
}
