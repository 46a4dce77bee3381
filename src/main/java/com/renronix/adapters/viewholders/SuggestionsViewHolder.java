/*
 * Binds a suggestions feed item, which shows a title above a horizontal RecyclerView of suggested
 * users. The constructor sets up the list once per holder, and configure supplies the content on
 * each bind.
 */
package com.renronix.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renronix.R;
import com.renronix.adapters.SuggestionsAdapter;
import com.renronix.models.IFeed;
import com.renronix.models.Suggestions;
import com.renronix.utils.DisplayUtils;
import com.renronix.widgets.SpacesItemDecoration;

public class SuggestionsViewHolder extends FeedViewHolder {

    private RecyclerView recyclerView;
    private TextView titleTextView;
    private SpacesItemDecoration itemDecoration;

    public SuggestionsViewHolder(Context context, View convertView) {
        recyclerView = (RecyclerView) convertView.findViewById(R.id.recycler_view);
        titleTextView = (TextView) convertView.findViewById(R.id.text_title);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        // This is always null in a new holder, so exactly one 16dp spacing decoration is added per
        // holder and rebinding never stacks spacing.
        if (itemDecoration == null) {
            itemDecoration = new SpacesItemDecoration(DisplayUtils.dpToPx(context, 16));
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    @Override
    public void configure(final Context context, final IFeed model, final int index, BaseAdapter adapter) {
        Suggestions suggestions = (Suggestions) model;
        // A new SuggestionsAdapter is built on every bind, so nothing from a previous bind's list
        // is reused.
        recyclerView.setAdapter(new SuggestionsAdapter(context, suggestions.suggestedUsers));

        titleTextView.setText(suggestions.title);
    }

}
