/*
 * Epoxy model for a full-width filter row inflated from its own layout. Binding only attaches a
 * click listener to the background view, and that listener writes a debug log and does nothing
 * else.
 */
package com.renronix.viewmodels;

import android.view.View;
import android.widget.RelativeLayout;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;

import timber.log.Timber;

public class PostsListFilterViewModel extends EpoxyModelWithHolder<PostsListFilterViewModel.PostsListFilterViewHolder> {

    @Override
    protected PostsListFilterViewModel.PostsListFilterViewHolder createNewHolder() {
        return new PostsListFilterViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_posts_list_filter;
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    @Override
    public void bind(PostsListFilterViewHolder holder) {
        // The listener makes the background clickable, but its handler only logs.
        holder.backgroundLayout.setOnClickListener(view -> {
            Timber.d("nothing");
        });
    }

    /**
     * Holds the single background view, found once per inflated row.
     */
    static class PostsListFilterViewHolder extends EpoxyHolder {

        RelativeLayout backgroundLayout;

        @Override
        protected void bindView(View itemView) {
            backgroundLayout = itemView.findViewById(R.id.background_layout);
        }
    }
}
