/*
 * Renders a placeholder row for an empty list: an optional message, an optional drawable and an
 * optional action button, each hidden when its data is missing. The shorter constructors delegate
 * to the full one with an image id of 0, and the one-argument form also passes no button title or
 * listener.
 */
package com.renronix.viewmodels;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;

public class EmptyDataViewModel extends EpoxyModelWithHolder<EmptyDataViewModel.EmptyDataViewHolder> {
    private String message;
    /**
     * A drawable resource id, where 0 means no image.
     */
    private int imageId;
    private String buttonTitle;
    private View.OnClickListener buttonClickListener;

    public EmptyDataViewModel(String message, int imageId, String buttonTitle, View.OnClickListener buttonClickListener) {
        this.message = message;
        this.imageId = imageId;
        this.buttonTitle = buttonTitle;
        this.buttonClickListener = buttonClickListener;
    }

    public EmptyDataViewModel(String message) {
        // For example, new EmptyDataViewModel("No results") shows only the text and hides both the
        // image and the button.
        this(message, 0 ,null, null);
    }

    public EmptyDataViewModel(String message, String buttonTitle, View.OnClickListener buttonClickListener) {
        this(message, 0, buttonTitle, buttonClickListener);
    }

    @Override
    protected EmptyDataViewHolder createNewHolder() {
        return new EmptyDataViewHolder();
    }

    @Override
    public void bind(EmptyDataViewHolder holder) {
        // Each view's visibility is set in both branches, because the holder may previously have
        // been bound to a different empty-state model.
        if (message != null) {
            holder.detailTextView.setText(message);
            holder.detailTextView.setVisibility(View.VISIBLE);
        } else {
            holder.detailTextView.setVisibility(View.GONE);
        }

        if (imageId != 0) {
            holder.imageView.setImageDrawable(ContextCompat.getDrawable(holder.imageView.getContext(),imageId));
            holder.imageView.setVisibility(View.VISIBLE);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        // The button appears only when both a title and a listener are present. A title with a
        // null listener is set up and then hidden again.
        if (buttonTitle != null) {
            holder.button.setText(buttonTitle);
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setOnClickListener(buttonClickListener);
            if (buttonClickListener == null) {
                holder.button.setVisibility(View.GONE);
            }
        } else {
            holder.button.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_empty_data;
    }

    static class EmptyDataViewHolder extends EpoxyHolder {
        ImageView imageView;
        TextView detailTextView;
        Button button;

        @Override
        protected void bindView(View itemView) {
            imageView = itemView.findViewById(R.id.image_view);
            detailTextView = itemView.findViewById(R.id.text_message);
            button = itemView.findViewById(R.id.button);
        }
    }
}
