/*
 * Displays a section heading whose text is set at construction and can be replaced later.
 */
package com.renronix.viewmodels;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;

public class SearchTitleViewModel extends EpoxyModelWithHolder<SearchTitleViewModel.SearchTitleViewHolder> {
    private String mTitle;
    private boolean mTop = false;
    private boolean mBottom = false;

    public SearchTitleViewModel(String title) {
        this.mTitle = title;
    }


    /**
     * Only stores the new text; the view shows it on the next bind, so the caller must have the
     * model rebound.
     */
    public void updateTitleText(String message) {
        this.mTitle = message;
    }

    @Override
    public void bind(SearchTitleViewHolder holder) {
        holder.titleTextView.setText(this.mTitle);
    }

    @Override
    protected SearchTitleViewHolder createNewHolder() {
        return new SearchTitleViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return (R.layout.section_search_title);
    }

    /**
     * Returning the whole span count makes the heading fill an entire row in a grid layout.
     */
    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    static class SearchTitleViewHolder extends EpoxyHolder {
        TextView titleTextView;

        @Override
        protected void bindView(@NonNull View itemView) {
            titleTextView = itemView.findViewById(R.id.text_title);
        }
    }
}
