/*
 * Base for feed row holders that bind one feed item, with its index and adapter, into views.
 */
package com.renronix.adapters.viewholders;

import android.content.Context;
import android.widget.BaseAdapter;

import com.renronix.models.IFeed;

public abstract class FeedViewHolder {
    public abstract void configure(Context context, IFeed feed, int index, BaseAdapter baseAdapter);
}
