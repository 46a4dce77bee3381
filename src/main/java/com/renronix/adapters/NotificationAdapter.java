/*
 * Binds notifications to list rows and routes a tapped row to the screen for what the notification
 * refers to. Each row shows the target user's photo with a letter placeholder, the formatted text,
 * the timestamp, and a background that marks it as read or unread. Tapping a row marks it read,
 * both locally and through one server request, then opens a screen. The screen is chosen by the
 * first attached object that is not null, in this order: review, photo, shop, news, mosque,
 * market, hotel. If none is set, the target user's profile opens.
 */
package com.renronix.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.Notification;
import com.renronix.networking.UserAPI;
import com.renronix.screens.HotelDetailsActivity;
import com.renronix.screens.MarketDetailsActivity;
import com.renronix.screens.MosqueDetailsActivity;
import com.renronix.screens.NewsDetailsActivity;
import com.renronix.screens.ReviewDetailsActivity;
import com.renronix.screens.UserDetailsActivity;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.AnalyticsUtils;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.NotificationType;
import com.renronix.utils.UserSettings;
import com.renronix.widgets.photoviewer.PhotoViewerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

import timber.log.Timber;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    private Context mContext;

    public NotificationAdapter(Context context, ArrayList<Notification> notifications) {
        // Passes 0 as the layout resource because getView inflates its own row layout, so
        // ArrayAdapter's default view creation is never used.
        super(context, 0, notifications);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Notification notification = getItem(position);
        ViewHolder viewHolder;
        // A new row inflates the layout and stores a ViewHolder in the view's tag. A recycled row
        // reuses that holder, so every widget below must be set on each call or it would keep the
        // previous item's values.
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_notification, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // requireNonNull throws a NullPointerException here if the list holds a null at this
        // position.
        String name = Objects.requireNonNull(notification).targetUser.getDisplayName();
        String url = notification.targetUser.getProfilePhotoUrl();
        viewHolder.imageView.setImageURI(Uri.parse(url));
        GenericDraweeHierarchy hierarchy = viewHolder.imageView.getHierarchy();
        // The letter image built from the display name is shown until the profile photo at the
        // parsed URL finishes loading.
        hierarchy.setPlaceholderImage(ImageUtils.createLetterImage(mContext, name));

        viewHolder.titleTextView.setText(notification.formattedText);
        viewHolder.dateTextView.setText(notification.dateWithTime);
        // Both branches set a background so a recycled row never keeps the previous item's read
        // state.
        if (notification.wasRead) {
            convertView.setBackgroundResource(R.drawable.btn_notification_read);
        } else {
            convertView.setBackgroundResource(R.drawable.btn_notification_unread);
        }

        // The listener is replaced on every bind, so a recycled row always captures its current
        // position rather than an old one.
        viewHolder.background.setOnClickListener(view -> {
            UserSettings.setFinishState(false);
            pushNotificationItem(position, view);
        });
        return convertView;
    }

    private void pushNotificationItem(int position, View view) {
        // Looks the item up again by position at tap time instead of using the instance bound in
        // getView.
        Notification notification = getItem(position);
        Timber.d("Push notification: %s, type %s", Objects.requireNonNull(notification).text, notification.type.type);
        // wasRead is set before the request starts, so repeated taps send at most one request. The
        // empty listeners discard both outcomes, so the local flag stays true whatever the server
        // replies.
        if (!notification.wasRead) {
            notification.wasRead = true;
            HashMap<String, String> params = new HashMap<>();
            params.put("ids", notification.identifier);
            Response.Listener<JSONObject> responseListener = response -> { };
            Response.ErrorListener errorListener = error -> { };
            new UserAPI.SetNotificationsAsRead(params, responseListener, errorListener).start();
            // Repaints only the tapped view right away, without waiting for the list to rebind.
            view.setBackgroundResource(R.drawable.btn_notification_read);
        }

        // Only the first matching branch runs. For example, a notification with both a photo and a
        // shop opens the photo viewer.
        if (notification.review != null) {
            // open a review
            if (notification.review.text.equals("Review deleted.")) {
                // A review whose text equals the marker string only shows a toast. A shared-review
                // notification opens nothing.
                Toast.makeText(mContext, "The review has been deleted", Toast.LENGTH_SHORT).show();
            } else if (!notification.type.equals(NotificationType.SHARED_YOUR_REVIEW)) {
                ReviewDetailsActivity.openActivity(mContext, notification.review);
            }
        } else if (notification.photo != null) {
            // open a photo
            if (notification.removed) {
                Toast.makeText(mContext, "The photo has been deleted", Toast.LENGTH_SHORT).show();
            } else if (!notification.type.equals(NotificationType.SHARED_YOUR_SHOP_PHOTO)) {
                // commented is true for the four comment-related photo types, and the viewer
                // receives it as a flag.
                boolean commented = notification.type.equals(NotificationType.COMMENTED_YOUR_SHOP_PHOTO) ||
                        notification.type.equals(NotificationType.LIKED_YOUR_SHOP_PHOTO_COMMENT) ||
                        notification.type.equals(NotificationType.ALSO_COMMENTED_YOUR_PHOTO) ||
                        notification.type.equals(NotificationType.MENTIONED_IN_SHOP_PHOTO_COMMENT);
                PhotoViewerActivity.openPagerActivity(mContext, notification.photo, commented);
            }
        } else if (notification.shop != null) {
            // open a shop
            ShopDetailsActivity.Companion.open(mContext, notification.shop);
        } else if (notification.news != null) {
            // open news details
            NewsDetailsActivity.openActivity(mContext, notification.news);
        } else if (notification.mosque != null) {
            // open mosque details
            MosqueDetailsActivity.open(mContext, notification.mosque);
        } else if (notification.market != null) {
            // open halal market details
            MarketDetailsActivity.open(mContext, notification.market);
        } else if (notification.hotel != null) {
            // open halal hotel details
            HotelDetailsActivity.open(mContext, notification.hotel);
        } else {
            // open a user profile
            UserDetailsActivity.Companion.openActivity(mContext, String.valueOf(notification.targetUser.getId()));
            // This is the only branch that logs an analytics event, and it runs after the profile
            // screen has been requested.
            AnalyticsUtils.logUserProfileViewedNotification(notification);
        }
    }


    /**
     * Caches the row's four subviews so recycled rows skip repeated findViewById lookups.
     */
    static class ViewHolder {
        private SimpleDraweeView imageView;
        private TextView titleTextView;
        private TextView dateTextView;
        private LinearLayout background;

        public ViewHolder(View view) {
            imageView = view.findViewById(R.id.image_view);
            titleTextView = view.findViewById(R.id.text_title);
            dateTextView = view.findViewById(R.id.text_date);
            background = view.findViewById(R.id.l_notification_bg);
        }
    }
}
