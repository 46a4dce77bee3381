/*
 * Shows a feed message card with a title, a description and an optional background color taken
 * from the Message.
 */
package com.renronix.viewmodels;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.models.Message;

public class FeedMessageViewModel extends EpoxyModelWithHolder<FeedMessageViewModel.FeedMessageViewHolder> {

    private Context mContext;
    private Message mMessage;

    public FeedMessageViewModel(Context context, Message message) {
        this.mContext = context;
        this.mMessage = message;
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_feed_message;
    }

    @Override
    protected FeedMessageViewHolder createNewHolder() {
        return new FeedMessageViewHolder();
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return  totalSpanCount;
    }

    @Override
    public void bind(@NonNull FeedMessageViewHolder holder) {
        holder.titleTextView.setText(mMessage.getTitle());
        holder.descriptionTextView.setText(mMessage.getDescription());

        // The value is treated as a color resource id and resolved through the stored context.
        // Zero means no color was set.
        int bgColor = mMessage.getBackgroundColor();
        // With no color set, the layout's original background is restored, so a recycled card
        // does not keep the previous message's color.
        if (bgColor != 0){
            // Each bind installs a new ColorDrawable, so cards do not share one drawable.
            holder.backgroudView.setBackground(new ColorDrawable(ContextCompat.getColor(mContext, bgColor)));
        } else {
            holder.backgroudView.setBackground(holder.defaultBackground);
        }
    }

    static class FeedMessageViewHolder extends EpoxyHolder {

        TextView titleTextView;
        TextView descriptionTextView;
        View backgroudView;
        Drawable defaultBackground;

        @Override
        protected void bindView(@NonNull View itemView) {
            titleTextView = itemView.findViewById(R.id.text_title);
            descriptionTextView = itemView.findViewById(R.id.text_description);
            backgroudView = itemView.findViewById(R.id.layout_background);
            // Captured once, when the holder is bound to its view and before any bind replaces the
            // background, so it is always the layout's own drawable that the zero-color case
            // restores.
            defaultBackground = backgroudView.getBackground();
        }
    }
}
