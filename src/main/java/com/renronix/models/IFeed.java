/*
 * A contract for feed rows: each reports its type code, creates its view holder from an inflated
 * view and names its layout resource.
 */
package com.renronix.models;

import android.content.Context;
import android.view.View;

import com.renronix.adapters.viewholders.FeedViewHolder;

public interface IFeed {
    public class FeedItemType {
        public static final int MESSAGE = 3;
        public static final int PHOTO = 1;
        public static final int REVIEW = 0;
        public static final int SUGGESTIONS = 2;
        /**
         * Counts the four codes, 0 to 3.
         */
        public static final int TYPE_COUNT = 4;
    }

    int getFeedType();

    FeedViewHolder getViewHolder(Context context, View view);

    int getViewResource();
}
