/*
 * Keeps ad-slot settings as one JSON string in private preferences. saveSettings stores it as
 * given, isActive parses it on every call to read one slot's flag, and clearAdsSettings wipes it.
 */
package com.renronix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.renronix.AppApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsUtils {
    private static final String ADS_PREFS = "ads_preferences";
    private static final String ADS_SETTINGS = "ads_settings";

    /**
     * Opened once when the class loads, so AppApplication.getContext() must already return a
     * context by then.
     */
    private static SharedPreferences adsPreferences = AppApplication.getContext().getSharedPreferences(
            ADS_PREFS, Context.MODE_PRIVATE);

    public static void saveSettings(String settingsJson) {
        SharedPreferences.Editor edit = adsPreferences.edit();
        edit.putString(ADS_SETTINGS, settingsJson);
        edit.apply();
    }

    public static boolean isActive(String adSlot) {
        JSONObject settings;
        String settingsJson = adsPreferences.getString(ADS_SETTINGS, "");

        try {
            settings = new JSONObject(settingsJson);
            // Empty or malformed settings, or a slot missing from the JSON, throw JSONException
            // and yield false.
            return settings.getJSONObject(adSlot).optBoolean("active", false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void clearAdsSettings() {
        adsPreferences.edit().clear().apply();
    }
}
