package com.renronix.events;

import android.content.Context;
import android.content.SharedPreferences;

import com.renronix.AppApplication;

/**
 * Stores the activity and news counts of a received push notification in the user settings
 */
public class NotificationReceivedEvents {


    /**
     * putInt unboxes both counts, so a null argument throws a NullPointerException.
     */
    public NotificationReceivedEvents(Integer type_activity, Integer type_news)
    {
        SharedPreferences preferences = AppApplication.getContext().getSharedPreferences("user-settings-prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("pn_type_activity", type_activity);
        editor.putInt("pn_type_news", type_news);
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }

}
