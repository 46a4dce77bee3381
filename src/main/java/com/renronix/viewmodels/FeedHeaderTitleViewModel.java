/*
 * Renders a feed section title row with the title text, optional top and bottom separator lines,
 * and a "see more" link. The constructors and update methods only change fields. Nothing reaches
 * the view until bind runs again, where the flags decide separator visibility and the title text
 * decides the special cases.
 */
package com.renronix.viewmodels;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;

public class FeedHeaderTitleViewModel extends EpoxyModelWithHolder<FeedHeaderTitleViewModel.FeedHeaderTitleViewHolder> {

    private String mTitle;
    private String mOther;
    private boolean mTop = false;
    private boolean mBottom = false;
    private View.OnClickListener mClickListener;

    public FeedHeaderTitleViewModel(Context context, String title, View.OnClickListener clickListener) {
        this.mTitle = title;
        this.mClickListener = clickListener;
    }

    public FeedHeaderTitleViewModel(String title, View.OnClickListener clickListener) {
        this.mTitle = title;
        this.mClickListener = clickListener;
    }

    public FeedHeaderTitleViewModel(String title, boolean top, boolean bottom) {
        this.mTitle = title;
        this.mTop = top;
        this.mBottom = bottom;
    }

    public FeedHeaderTitleViewModel(String title, boolean top, boolean bottom, View.OnClickListener clickListener) {
        this.mTitle = title;
        this.mTop = top;
        this.mBottom = bottom;
        this.mClickListener = clickListener;
    }

    /**
     * This and the other update methods change the model only; the visible row changes on its next
     * bind.
     */
    public void updateTopLineSeparator(boolean top){
        this.mTop = top;
    }

    public void updateBottomLineSeparator(boolean btm){
        this.mBottom = btm;
    }

    public void updateTitleText(String title) {
        this.mTitle = title;
    }

    /**
     * Overrides the default link text. Setting it back to null restores the default.
     */
    public void updateSeeMoreText(String other){
        this.mOther = other;
    }


    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_feed_title;
    }

    @Override
    protected FeedHeaderTitleViewHolder createNewHolder() {
        return new FeedHeaderTitleViewHolder();
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        // Makes the header take the full width of a grid row.
        return totalSpanCount;
    }

    @Override
    public void bind(@NonNull FeedHeaderTitleViewHolder holder) {
        // The title must not be null, because bind compares it with equals below.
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

        // A "Feed" title always shows the top line, overriding a false mTop set above.
        if (mTitle.equals("Feed")) {
            holder.topLineSeparator.setVisibility(View.VISIBLE);
        }

        // The link is shown only for "Experiences". Other titles hide it.
        if (mClickListener != null && mTitle.equals("Experiences")) {
            holder.titleSeeMore.setVisibility(View.VISIBLE);
            if (mOther != null) {
                holder.titleSeeMore.setText(mOther);
            }else {
                // This fallback is used whenever no custom text was set through updateSeeMoreText.
                holder.titleSeeMore.setText("All in Japan \u25BC");
            }
            holder.titleSeeMore.setOnClickListener(mClickListener);
        }else {
            holder.titleSeeMore.setVisibility(View.GONE);
        }
    }

    static class FeedHeaderTitleViewHolder extends EpoxyHolder {
        TextView titleTextView;
        TextView titleSeeMore;
        View topLineSeparator;
        View bottomLineSeparator;

        @Override
        protected void bindView(@NonNull View itemView) {
            titleTextView = itemView.findViewById(R.id.text_title);
            titleSeeMore = itemView.findViewById(R.id.text_see_more);
            topLineSeparator = itemView.findViewById(R.id.top_line_separator);
            bottomLineSeparator = itemView.findViewById(R.id.bottom_line_separator);
        }
    }
}
