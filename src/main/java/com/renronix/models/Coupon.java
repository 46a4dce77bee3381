/*
 * Parses a coupon offer from JSON: its text, photos, redemption details, the issuing shop and two
 * derived display values. The end time becomes a "Valid until" label, and the start time decides
 * whether the coupon still counts as new. Both times are parsed with one UTC pattern, and a
 * missing or malformed time leaves the default (a null label, or still new).
 */
package com.renronix.models;

import android.text.format.DateUtils;

import com.renronix.AppApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Coupon {

    private int id;
    private String title;
    private String content;
    private Photo defaultPhoto;
    /**
     * Kept in response order; defaultPhoto points at one of these entries.
     */
    public ArrayList<Photo> photos = new ArrayList<>();
    private String validUntil;
    private Boolean validAsNew = true;
    private String redeemDescription;
    private Boolean redeemable;
    private Integer redeemCount;

    private Shop shop;

    public Coupon(JSONObject jsonObject) {

        id = jsonObject.optInt("id");
        title = jsonObject.optString("title");
        content = jsonObject.optString("content");

        JSONArray photoArray = jsonObject.optJSONArray("photos");
        // If several photos carry isDefaultPhoto, the last one wins; if none does, defaultPhoto
        // stays null.
        for (int index = 0; index < photoArray.length(); index++) {
            JSONObject photoObject = photoArray.optJSONObject(index);
            Photo p = new Photo(photoObject);
            photos.add(p);
            if (p.isDefaultPhoto) {
                defaultPhoto = p;
            }
        }

        // The pattern has no fractional seconds, so a timestamp must be whole seconds followed by
        // Z to parse.
        SimpleDateFormat newPostingDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        newPostingDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date endAt = newPostingDateFormat.parse(jsonObject.optString("end_at"));
            // DateUtils formats the date with an abbreviated month name, using the application
            // context.
            validUntil = "Valid until " + DateUtils.formatDateTime(AppApplication.getContext(), endAt.getTime(), DateUtils.FORMAT_ABBREV_MONTH);
        } catch (ParseException e) {
        }

        // Coupons that began more than 30 days ago are no longer shown as new
        try {
            // Compares begin_at with the moment 30 days before now: a coupon that began 31 days
            // ago is no longer new, and one that began 29 days ago still is.
            Date date = new Date();
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_MONTH, -30);
            date = cal.getTime();
            if (newPostingDateFormat.parse(jsonObject.optString("begin_at")).before(date)) {
                validAsNew = false;
            }

        } catch (ParseException e) {
        }

        redeemDescription = jsonObject.optString("redeem_description");
        redeemable = jsonObject.optBoolean("redeemable");
        // redeemCount defaults to 0 when the key is absent.
        redeemCount = jsonObject.optInt("redeem_count", 0);

        JSONObject shopObject = jsonObject.optJSONObject("shop");
        if (shopObject != null) {
            shop = new Shop(shopObject);
        }


    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Photo getDefaultPhoto() {
        return defaultPhoto;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public String getRedeemDescription() {
        return redeemDescription;
    }

    public Boolean getRedeemable() {
        return redeemable;
    }

    public Integer getRedeemCount() {
        return redeemCount;
    }

    public Shop getShop() {
        return shop;
    }

    public Boolean getValidAsNew() {
        return validAsNew;
    }
}
