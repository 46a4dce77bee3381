/*
 * One selectable tour package row drawn as a radio button showing the variation's price details.
 * Selection state lives in the shared TourPriceAdapter, not in the row. A tap writes the position,
 * text and price there and tells the listener, and each bind reads the adapter's selection back to
 * decide whether this row is checked.
 */
package com.renronix.viewmodels;

import android.view.View;
import android.widget.RadioButton;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.adapters.TourPriceAdapter;
import com.renronix.models.Tour;
import com.renronix.screens.home.experience.BookTourActivity;

public class PackagesViewModel extends EpoxyModelWithHolder<PackagesViewModel.PackagesViewHolder> {

    private TourPriceAdapter mAdapter;
    private Tour.Variation variation;
    private BookTourActivity.Listener mListener;
    private int position;

    public PackagesViewModel(Tour.Variation variation, BookTourActivity.Listener listener, TourPriceAdapter adapter, int position) {

        this.variation = variation;
        this.mAdapter = adapter;
        this.position = position;
        this.mListener = listener;
    }

    @Override
    protected PackagesViewHolder createNewHolder() {
        return new PackagesViewHolder();
    }

    @Override
    public void bind(PackagesViewHolder holder) {
        super.bind(holder);
        holder.packageLayout.setText(variation.getPriceDetails());
        // The row's position is also stored as the view's tag.
        holder.packageLayout.setTag(position);

        // With a null listener a tap does nothing: the adapter's selection, text and price change
        // only together with the listener call.
        holder.packageLayout.setOnClickListener((View v) -> {
            if (mListener != null) {
                mAdapter.setSelection(position);
                mAdapter.setSelectionText(variation.getPriceDetails());
                mAdapter.setPrice(variation.getPriceNumber());
                mListener.onClickPackage(position);
            }
        });

        // Checked state is recomputed from the adapter on each bind; for example, selection 2
        // checks only the row built with position 2, and other rows change only when they are
        // bound again.
        if (mAdapter.getSelection() == position) {
            holder.packageLayout.setChecked(true);
        } else {
            holder.packageLayout.setChecked(false);
        }
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.item_package;
    }

    public class PackagesViewHolder extends EpoxyHolder {

        private RadioButton packageLayout;

        @Override
        protected void bindView(View itemView) {
            packageLayout = (RadioButton) itemView.findViewById(R.id.background);
        }
    }
}
