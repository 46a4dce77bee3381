/*
 * Renders one checkable row in a filter list and keeps the adapter's set of selected filters in
 * step with the row's isSelected flag. On each bind, the checkmark's visibility follows the flag,
 * and the row's text is added to or removed from the adapter. Taps flip both the checkmark and the
 * flag.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.adapters.FilterListAdapter;

public class FilterListViewModel extends EpoxyModelWithHolder<FilterListViewModel.FilterListViewHolder> {
    private String text;
    private FilterListAdapter mAdapter;
    /**
     * Starts as true, so a new row adds its text to the adapter on its first bind unless
     * isSelected(false) is called first.
     */
    private boolean isSelected = true;

    public FilterListViewModel(Activity activity, FilterListAdapter adapter, String item) {
        super();
        text = item;
        mAdapter = adapter;
    }

    @Override
    protected FilterListViewHolder createNewHolder() {
        return new FilterListViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_dialog_list;
    }

    @Override
    public void bind(FilterListViewHolder holder) {
        super.bind(holder);

        // Taps toggle based on the checkmark's current visibility and update the adapter. They
        // also update isSelected, so a rebind keeps the user's choice.
        holder.background.setOnClickListener(v -> {
            if (holder.checkImage.getVisibility() == View.VISIBLE) {
                holder.checkImage.setVisibility(View.INVISIBLE);
                isSelected = false;
                mAdapter.removeFilterSelected(text);
            } else {
                holder.checkImage.setVisibility(View.VISIBLE);
                isSelected = true;
                mAdapter.setFilterSelected(text);
            }

        });

        if (isSelected) {
            holder.checkImage.setVisibility(View.VISIBLE);
            // The contains checks stop the same text from being added twice or removed when it is
            // absent; for example, a selected row whose text is already there leaves the adapter
            // unchanged.
            if (!mAdapter.filterSelected().contains(text)) {
                mAdapter.setFilterSelected(text);
            }
        } else {
            holder.checkImage.setVisibility(View.INVISIBLE);

            if (mAdapter.filterSelected().contains(text)) {
                mAdapter.removeFilterSelected(text);
            }
        }

        holder.checkText.setText(text);
    }

    /**
     * This only sets the flag; the checkmark and the adapter change on the next bind.
     */
    public void isSelected(boolean selected) {
        this.isSelected = selected;
    }

    class FilterListViewHolder extends EpoxyHolder {
        private RelativeLayout background;
        private TextView checkText;
        private ImageView checkImage;

        @Override
        protected void bindView(View itemView) {
            // The cast relies on the background id being a RelativeLayout in
            // viewmodel_dialog_list.
            background = (RelativeLayout) itemView.findViewById(R.id.background);
            checkText = itemView.findViewById(R.id.check_text);
            checkImage = itemView.findViewById(R.id.check_image);
        }
    }
}
