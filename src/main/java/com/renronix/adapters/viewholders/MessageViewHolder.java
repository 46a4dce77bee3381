/*
 * Binds a message feed item into a title, a description and a background view, all looked up once
 * in the constructor. configure casts the item to Message, so it must be given only message items.
 */
package com.renronix.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renronix.R;
import com.renronix.models.IFeed;
import com.renronix.models.Message;

public class MessageViewHolder extends FeedViewHolder {
    private TextView titleTextView;
    private TextView descriptionTextView;
    private View backgroundView;

    public MessageViewHolder(View itemView) {
        titleTextView = (TextView) itemView.findViewById(R.id.text_title);
        descriptionTextView = (TextView) itemView.findViewById(R.id.text_description);
        backgroundView = itemView.findViewById(R.id.layout_background);
    }

    @Override
    public void configure(Context context, IFeed feed, int index, BaseAdapter baseAdapter) {
        Message message = (Message) feed;

        titleTextView.setText(message.getTitle());
        descriptionTextView.setText(message.getDescription());

        int backgroundColor = message.getBackgroundColor();
        // Zero means no color, and the background is left as it was. Any other value is resolved
        // as a color resource id through the context.
        if (backgroundColor != 0) {
            backgroundView.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
        }
    }
}
