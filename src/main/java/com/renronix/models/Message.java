package com.renronix.models;

import android.content.Context;
import android.view.View;

import androidx.annotation.ColorRes;

import com.renronix.R;
import com.renronix.adapters.viewholders.FeedViewHolder;
import com.renronix.adapters.viewholders.MessageViewHolder;

/**
 * Feed card with a title and a description, for example the welcome note on an empty feed.
 * backgroundColor is a color resource id; 0 leaves the card's own background.
 */
public class Message implements IFeed {

    private String title;
    private String description;
    @ColorRes
    private int backgroundColor;

    public Message(String title, String description, @ColorRes int backgroundColor) {
        this.title = title;
        this.description = description;
        this.backgroundColor = backgroundColor;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public FeedViewHolder getViewHolder(Context context, View view) {
        return new MessageViewHolder(view);
    }

    @Override
    public int getFeedType() {
        return FeedItemType.MESSAGE;
    }

    @Override
    public int getViewResource() {
        return R.layout.viewmodel_feed_message;
    }
}
