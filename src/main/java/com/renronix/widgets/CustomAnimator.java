package com.renronix.widgets;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Item animator for the feed and shop-details lists. Rows are rebound in place when they change,
 * so an updated row does not cross-fade (flicker) between an old and a new copy; adds, removals
 * and moves animate as usual.
 */
public class CustomAnimator extends DefaultItemAnimator {

    @Override
    public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull List<Object> payloads) {
        return true;
    }
}
