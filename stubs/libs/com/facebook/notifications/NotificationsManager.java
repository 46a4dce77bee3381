// Stand-in for Facebook's in-app notification cards (notifications SDK, not served).
package com.facebook.notifications;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * A push carries its card as JSON under CARD_PAYLOAD_KEY. The card UI is not rebuilt: a prepared
 * card is an Intent with ACTION_PRESENT_CARD holding that JSON under the same key, which the app
 * hands back to its activity under EXTRA_PAYLOAD_INTENT.
 */
public class NotificationsManager {

    public static final String CARD_PAYLOAD_KEY = "fb_push_card";
    public static final String EXTRA_PAYLOAD_INTENT = "notification_push_payload_intent";
    public static final String ACTION_PRESENT_CARD = "com.facebook.notifications.PRESENT_CARD";

    public interface PrepareCallback {

        void onPrepared(Intent presentationIntent);

        void onError(Exception exception);
    }

    public interface NotificationExtender {

        Notification.Builder extendNotification(Notification.Builder notificationBuilder);
    }

    public static boolean canPresentCard(Bundle notificationBundle) {
        return notificationBundle.getString(CARD_PAYLOAD_KEY) != null;
    }

    /** Calls back on the calling thread's Looper, once that Looper runs. */
    public static void prepareCard(Context context, Bundle notificationBundle, PrepareCallback callback) {
        String card = notificationBundle.getString(CARD_PAYLOAD_KEY);
        new Handler(Looper.myLooper()).post(() -> {
            try {
                new JSONObject(card);
                callback.onPrepared(new Intent(ACTION_PRESENT_CARD).putExtra(CARD_PAYLOAD_KEY, card));
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    /** Whether the activity was opened from a notification that carries a prepared card. */
    public static boolean presentCardFromNotification(Activity activity) {
        Intent card = activity.getIntent().getParcelableExtra(EXTRA_PAYLOAD_INTENT);
        return card != null && card.hasExtra(CARD_PAYLOAD_KEY);
    }
}
