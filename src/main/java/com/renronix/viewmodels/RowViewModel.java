/*
 * Binds a single text row: an optional title above a detail line, plus an optional click handler.
 * The two-argument constructor leaves the title null, which bind turns into a detail-only row with
 * even padding. The three-argument form shows both texts with tighter vertical padding.
 */
package com.renronix.viewmodels;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.utils.DisplayUtils;

public class RowViewModel extends EpoxyModelWithHolder<RowViewModel.ViewHolder> {
    private String title;
    private String detail;
    private View.OnClickListener clickListener;

    public RowViewModel(String title, String detail, View.OnClickListener clickListener) {
        this.title = title;
        this.detail = detail;
        this.clickListener = clickListener;
    }

    public RowViewModel(String detail, View.OnClickListener clickListener) {
        this.detail = detail;
        this.clickListener = clickListener;
    }

    @Override
    public void bind(ViewHolder holder) {
        Context context = holder.backgroundView.getContext();
        // MD and SM are 16dp and 6dp converted to pixels for this context. With a title, padding
        // is 16dp left and right and 6dp top and bottom; without one, it is 16dp on every side.
        int MD = DisplayUtils.dpToPx(context, 16);
        int SM = DisplayUtils.dpToPx(context, 6);

        if (title != null) {
            holder.titleTextView.setText(title);
            holder.titleTextView.setVisibility(View.VISIBLE);
            holder.detailTextView.setText(detail);
            holder.backgroundView.setPadding(0, 0, 0, 0);
            holder.backgroundView.setPadding(MD, SM, MD, SM);
        } else {
            holder.titleTextView.setVisibility(View.GONE);
            holder.detailTextView.setText(detail);
            holder.backgroundView.setPadding(MD, MD, MD, MD);
        }
        holder.backgroundView.setOnClickListener(clickListener);
        // setOnClickListener with a non-null listener makes the view clickable, but passing null
        // does not undo that. Clickable is therefore set explicitly, so a reused row with no
        // listener does not stay clickable.
        holder.backgroundView.setClickable(clickListener != null);
    }

    @Override
    protected ViewHolder createNewHolder() {
        return new ViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_row;
    }

    static class ViewHolder extends EpoxyHolder {
        TextView titleTextView;
        TextView detailTextView;
        View backgroundView;

        @Override
        protected void bindView(@NonNull View itemView) {
            titleTextView = itemView.findViewById(R.id.text_title);
            detailTextView = itemView.findViewById(R.id.text_detail);
            backgroundView = itemView.findViewById(R.id.background_view);
        }
    }
}
