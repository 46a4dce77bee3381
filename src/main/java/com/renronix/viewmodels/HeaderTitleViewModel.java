/*
 * Full-width Epoxy section header showing a title with optional top and bottom separator lines,
 * all held as model fields and applied on each bind.
 */
package com.renronix.viewmodels;

import android.view.View;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;

public class HeaderTitleViewModel extends EpoxyModelWithHolder<HeaderTitleViewModel.HeaderTitleViewHolder> {

    private String mTitle;
    private boolean mTop = false;
    private boolean mBottom = false;

    /**
     * With this constructor both separators stay hidden, because both flags default to false.
     */
    public HeaderTitleViewModel(String title) {

        mTitle = title;
    }

    public HeaderTitleViewModel(String title, boolean top, boolean bottom) {

        mTitle = title;
        mTop = top;
        mBottom = bottom;
    }

    /**
     * The update methods only change fields, so the view shows them on the next bind.
     */
    public void updateTopLineSeparator(boolean isShow) {
        mTop = isShow;
    }

    public void updateBottomLineSeparator(boolean isShow) {
        mBottom = isShow;
    }

    public void updateTitleText(String title) {
        mTitle = title;
    }

    @Override
    public void bind(HeaderTitleViewHolder holder) {

        holder.titleTextView.setText(mTitle);

        if (mTop) {
            holder.topLineSeparator.setVisibility(View.VISIBLE);
        } else {
            holder.topLineSeparator.setVisibility(View.GONE);
        }

        if (mBottom) {
            holder.bottomLineSeparator.setVisibility(View.VISIBLE);
        } else {
            holder.bottomLineSeparator.setVisibility(View.GONE);
        }
    }

    @Override
    protected HeaderTitleViewHolder createNewHolder() {
        return new HeaderTitleViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.section_header_title;
    }

    /**
     * Returning the whole span count makes the header fill a complete row when the list uses a
     * grid layout.
     */
    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    static class HeaderTitleViewHolder extends EpoxyHolder {

        TextView titleTextView;
        View topLineSeparator;
        View bottomLineSeparator;

        @Override
        protected void bindView(View itemView) {
            titleTextView = itemView.findViewById(R.id.text_title);
            topLineSeparator = itemView.findViewById(R.id.top_line_separator);
            bottomLineSeparator = itemView.findViewById(R.id.bottom_line_separator);
        }
    }
}
