package com.renronix.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * One entry of the booking history. type is given by the list it came from: "reservation" carries
 * a shop, "experiences" a tour and "concierge" a concierge service.
 */
public class Booking {

    private String type;
    private String referenceId;
    private String status;
    private String created;
    private String date;
    private String time;
    private int pax;
    private String detail;
    private String paymentStatus;
    private String paymentRefId;
    private Shop shop;
    private Tour tour;
    private Concierge concierge;
    /**
     * The creation time, used to sort the history newest first and to group it by month. It stays
     * null when created_at does not parse.
     */
    private Date sortedDate;

    public Booking(JSONObject jsonObject, String type) {
        this.type = type;
        referenceId = jsonObject.optString("reference_id");
        status = jsonObject.optString("status");
        created = jsonObject.optString("created_at");
        date = jsonObject.optString("date");
        time = jsonObject.optString("time");
        pax = jsonObject.optInt("pax");
        detail = jsonObject.optString("detail");
        // A JSON null reads as the text "null", which the order screen shows as "-".
        paymentStatus = jsonObject.optString("payment_status");
        paymentRefId = jsonObject.optString("payment_ref_id");

        JSONObject shopObject = jsonObject.optJSONObject("shop");
        if (shopObject != null) {
            shop = new Shop(shopObject);
        }
        JSONObject tourObject = jsonObject.optJSONObject("tour");
        if (tourObject != null) {
            tour = new Tour(tourObject);
        }
        JSONObject conciergeObject = jsonObject.optJSONObject("concierge");
        if (conciergeObject != null) {
            concierge = new Concierge(conciergeObject);
        }

        // Same server timestamp format as the screens use for created, read as UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            sortedDate = dateFormat.parse(created);
        } catch (ParseException e) {
        }
    }

    /**
     * Gson writes every field by name, so the string only round-trips through toObject.
     */
    public static String toString(Booking booking) {
        Gson gson = new Gson();
        return gson.toJson(booking);
    }

    public static Booking toObject(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<Booking>(){}.getType());
    }

    public String getType() {
        return type;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getStatus() {
        return status;
    }

    public String getCreated() {
        return created;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public int getPax() {
        return pax;
    }

    public String getDetail() {
        return detail;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public String getPaymentRefId() {
        return paymentRefId;
    }

    public Shop getShop() {
        return shop;
    }

    public Tour getTour() {
        return tour;
    }

    public Concierge getConcierge() {
        return concierge;
    }

    public Date getSortedDate() {
        return sortedDate;
    }
}
