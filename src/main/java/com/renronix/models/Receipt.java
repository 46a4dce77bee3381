/*
 * Parses a receipt from JSON: an optional shop, a display date, an image URL, the amount, the user
 * and the currency. Two helpers format any given price, either with the currency code in front or
 * as the bare number with two decimals.
 */
package com.renronix.models;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class Receipt {

    private Shop shop;
    public int id;
    private String formattedDate;
    private String date;
    private String coverPhotoUrl;
    private double amount;
    private String user;

    private String currency;

    public Receipt(JSONObject data) {

        id = data.optInt("id");

        final JSONObject shopObj = data.optJSONObject("shop");

        // shop stays null when the receipt has no shop object.
        if (shopObj  != null) {

            shop = new Shop(shopObj);
        }
        // For the device time zone
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The date-only string is read as local midnight of that day.
        simpleDateFormat.setTimeZone(TimeZone.getDefault());

        // A "yyyy-MM-dd" value becomes "Date : d MMMM yyyy"; a missing key gives "", whose parse
        // throws, so formattedDate then stays null.
        date = data.optString("receipt_date");

        try {

            Date localDate = simpleDateFormat.parse(date);

            formattedDate = "Date : " + DateFormat.format("d MMMM yyyy", localDate);

        } catch (ParseException e) {
            //silence
        }
        final JSONObject imageObject = data.optJSONObject("image");

        if (imageObject != null) {

            coverPhotoUrl = optString(imageObject, "ssl_url");
        }

        // Falls back to 0.0 when amount is missing or not numeric.
        amount = data.optDouble("amount", 0.00);
        user = data.optString("user");

        currency = optString(data, "currency");
    }

    /**
     * JSON null gives "" here instead of org.json's literal "null", so the result is never null.
     */
    private String optString(JSONObject jsonObject, String key) {

        if (jsonObject.isNull(key)) {

            return "";
        }
        return jsonObject.optString(key, "");
    }

    public int getId() {
        return id;
    }

    public Shop getShop() {
        return shop;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public String getDate() {
        return date;
    }

    public double getAmount() {
        return amount;
    }

    public String getUser() {
        return user;
    }

    public String getCoverPhotoUrl() {
        return coverPhotoUrl;
    }

    /**
     * Shows the currency, a space and two decimals, e.g. "SGD" and 12.5 give "SGD 12.50";
     * String.format uses the device locale, so the decimal separator can differ.
     */
    public String getAmountDisplayString(double price) {

        if (currency == null) {

            return String.valueOf(price);
        }
        return currency +  " " + String.format("%.2f", price);
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Same two-decimal number as the display string, without the currency prefix.
     */
    public String getAmountString(double price) {

        if (currency == null) {

            return String.valueOf(price);
        }
        return String.format("%.2f", price);
    }
}
