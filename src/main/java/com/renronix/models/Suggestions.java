/*
 * Wraps a title and a list of suggested users as one feed item. As an IFeed it reports the
 * suggestions type and layout, and builds a SuggestionsViewHolder that, unlike Review's holder,
 * receives the context.
 */
package com.renronix.models;

import android.content.Context;
import android.view.View;

import com.renronix.R;
import com.renronix.adapters.viewholders.FeedViewHolder;
import com.renronix.adapters.viewholders.SuggestionsViewHolder;

import java.util.ArrayList;

public class Suggestions implements IFeed {
    public ArrayList<User> suggestedUsers;
    public String title;

    /**
     * Leaves title and suggestedUsers null until they are assigned.
     */
    public Suggestions() {

    }

    public Suggestions(String title, ArrayList<User> users) {
        this.title = title;
        // Keeps the caller's list reference as given.
        this.suggestedUsers = users;
    }

    @Override
    public FeedViewHolder getViewHolder(Context context, View view) {
        return new SuggestionsViewHolder(context, view);
    }

    @Override
    public int getFeedType() {
        return FeedItemType.SUGGESTIONS;
    }

    @Override
    public int getViewResource() {
        return R.layout.section_follow_suggestions;
    }
}
