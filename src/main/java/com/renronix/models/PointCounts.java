/*
 * Caches the points each action awards, plus its boost, in SharedPreferences. updatePointCounts
 * writes all fourteen keys (seven actions, points and boost each) in one editor commit. The
 * getters read the same keys back with matching defaults, so they return sensible values before
 * any update. The boost getters strip the trailing "x" so that only the number is returned.
 */
package com.renronix.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.renronix.AppApplication;

import org.json.JSONObject;

public class PointCounts {

    /**
     * Used both as the preferences file name and as the prefix of every key, e.g.
     * "point_counts_preferences_" + "photo_post" + "_points".
     */
    private static final String POINT_COUNTS_PREFS = "point_counts_preferences_";
    private static final String POINTS = "_points";
    private static final String BOOST = "_boost";

    private static final String PHOTO_POST = "photo_post";
    private static final String MOSQUE_ADD = "mosque_add";
    private static final String SHOP_ADD = "shop_add";
    private static final String MARKET_ADD = "market_add";
    private static final String HOTEL_ADD = "hotel_add";
    private static final String REVIEW_POST = "review_post";
    private static final String ERROR_REPORT = "error_report";

    /**
     * Opened once when the class loads, through AppApplication.getContext(), and shared by all
     * instances; the application context must therefore exist before this class is first touched.
     */
    private static SharedPreferences pointCountsPref = AppApplication.getContext()
            .getSharedPreferences(POINT_COUNTS_PREFS, Context.MODE_PRIVATE);

    /**
     * Every one of the seven action objects must be present: optJSONObject returns null for a
     * missing key, and the next call on it then throws before apply, so no key from that update is
     * written.
     */
    public void updatePointCounts(JSONObject point_counts) {

        SharedPreferences.Editor editor = pointCountsPref.edit();

        // Photo post

        JSONObject photo_post = point_counts.optJSONObject(PHOTO_POST);

        // Points are stored as strings, so the getters return strings. Each optInt default equals
        // that getter's default: photo 5, mosque 30, shop 20, market 10, hotel 10, review 10,
        // error 5.
        editor.putString(POINT_COUNTS_PREFS + PHOTO_POST + POINTS, String.valueOf(photo_post.optInt("points", 5)));
        editor.putString(POINT_COUNTS_PREFS + PHOTO_POST + BOOST, photo_post.optString("boost", "1.0x"));

        // Mosque add

        JSONObject mosque_add = point_counts.optJSONObject(MOSQUE_ADD);

        editor.putString(POINT_COUNTS_PREFS + MOSQUE_ADD + POINTS, String.valueOf(mosque_add.optInt("points", 30)));
        editor.putString(POINT_COUNTS_PREFS + MOSQUE_ADD + BOOST, mosque_add.optString("boost", "1.0x"));

        // Shop add

        JSONObject shop_add = point_counts.optJSONObject(SHOP_ADD);

        editor.putString(POINT_COUNTS_PREFS + SHOP_ADD + POINTS, String.valueOf(shop_add.optInt("points", 20)));
        editor.putString(POINT_COUNTS_PREFS + SHOP_ADD + BOOST, shop_add.optString("boost", "1.0x"));

        // Market add

        JSONObject market_add = point_counts.optJSONObject(MARKET_ADD);

        editor.putString(POINT_COUNTS_PREFS + MARKET_ADD + POINTS, String.valueOf(market_add.optInt("points", 10)));
        editor.putString(POINT_COUNTS_PREFS + MARKET_ADD + BOOST, market_add.optString("boost", "1.0x"));

        // Hotel add

        JSONObject hotel_add = point_counts.optJSONObject(HOTEL_ADD);

        editor.putString(POINT_COUNTS_PREFS + HOTEL_ADD + POINTS, String.valueOf(hotel_add.optInt("points", 10)));
        editor.putString(POINT_COUNTS_PREFS + HOTEL_ADD + BOOST, hotel_add.optString("boost", "1.0x"));

        // Review post

        JSONObject review_post = point_counts.optJSONObject(REVIEW_POST);

        editor.putString(POINT_COUNTS_PREFS + REVIEW_POST + POINTS, String.valueOf(review_post.optInt("points", 10)));
        editor.putString(POINT_COUNTS_PREFS + REVIEW_POST + BOOST, review_post.optString("boost", "1.0x"));

        // Error report

        JSONObject error_report = point_counts.optJSONObject(ERROR_REPORT);

        editor.putString(POINT_COUNTS_PREFS + ERROR_REPORT + POINTS, String.valueOf(error_report.optInt("points", 5)));
        editor.putString(POINT_COUNTS_PREFS + ERROR_REPORT + BOOST, error_report.optString("boost", "1.0x"));

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the getters see the new values immediately.
        editor.apply();
    }

    public String getPhotoPostPoints() {

        // Falls back to the same default used by updatePointCounts when no update has been stored
        // yet.
        return pointCountsPref.getString(POINT_COUNTS_PREFS + PHOTO_POST + POINTS, "5");
    }

    public String getPhotoPostBoost() {

        // replace drops every "x", so a stored "1.5x" is returned as "1.5" and the default "1.0x"
        // as "1.0".
        return pointCountsPref.getString(POINT_COUNTS_PREFS + PHOTO_POST + BOOST, "1.0x").replace("x", "");
    }

    public String getMosqueAddPoints() {

        return pointCountsPref.getString(POINT_COUNTS_PREFS + MOSQUE_ADD + POINTS, "30");
    }

    public String getMosqueAddBoost() {

        return pointCountsPref.getString(POINT_COUNTS_PREFS + MOSQUE_ADD + BOOST, "1.0x").replace("x", "");
    }

    public String getShopAddPoints() {

        return pointCountsPref.getString(POINT_COUNTS_PREFS + SHOP_ADD + POINTS, "20");
    }

    public String getShopAddBoost() {

        return pointCountsPref.getString(POINT_COUNTS_PREFS + SHOP_ADD + BOOST, "1.0x").replace("x", "");
    }

    public String getMarketAddPoints() {

        return pointCountsPref.getString(POINT_COUNTS_PREFS + MARKET_ADD + POINTS, "10");
    }

    public String getMarketAddBoost() {

        return pointCountsPref.getString(POINT_COUNTS_PREFS + MARKET_ADD + BOOST, "1.0x").replace("x", "");
    }

    public String getHotelAddPoints() {

        return pointCountsPref.getString(POINT_COUNTS_PREFS + HOTEL_ADD + POINTS, "10");
    }

    public String getHotelAddBoost() {

        return pointCountsPref.getString(POINT_COUNTS_PREFS + HOTEL_ADD + BOOST, "1.0x").replace("x", "");
    }

    public String getReviewPostPoints() {

        return pointCountsPref.getString(POINT_COUNTS_PREFS + REVIEW_POST + POINTS, "10");
    }

    public String getReviewPostBoost() {

        return pointCountsPref.getString(POINT_COUNTS_PREFS + REVIEW_POST + BOOST, "1.0x").replace("x", "");
    }

    public String getErrorReportPoints() {

        return pointCountsPref.getString(POINT_COUNTS_PREFS + ERROR_REPORT + POINTS, "5");
    }

    public String getErrorReportBoost() {

        return pointCountsPref.getString(POINT_COUNTS_PREFS + ERROR_REPORT + BOOST, "1.0x").replace("x", "");
    }
}
