/*
 * Holds one landmark read from JSON, with Gson helpers that turn an instance into a JSON string
 * and back. The constructor maps place to name and suggestion_address to address, defaults each
 * string to "" and stores the shop array raw.
 */
package com.renronix.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONObject;

public class Landmark {
    private int id;
    private String city;
    private String state;
    private String country;
    private String name;
    private String address;
    private String postalCode;
    private String gps;
    private String urlPicture;
    /**
     * The raw JSONArray from the shop key; it is null when the key is missing or not an array.
     */
    private JSONArray shopArray;
    private int radius;

    public static String toString(Landmark landmark){
        Gson gson = new Gson();
        return gson.toJson(landmark);
    }

    /**
     * Reverses toString; the anonymous TypeToken subclass gives Gson the Landmark type.
     */
    public static Landmark toObject(String json){
        Gson gson = new Gson();
        Type type = new TypeToken<Landmark>() {
        }.getType();

        return gson.fromJson(json, type);

    }

    public Landmark(JSONObject landmark) {
        this.id = landmark.optInt("id");
        this.name = landmark.optString("place", "");
        this.city = landmark.optString("city", "");
        this.state = landmark.optString("state", "");
        this.country = landmark.optString("country", "");
        this.address = landmark.optString("suggestion_address", "");
        this.postalCode = landmark.optString("postal_code","");
        this.gps = landmark.optString("gps","");
        this.urlPicture = landmark.optString("url_picture","");
        this.shopArray = landmark.optJSONArray("shop");
        // id and radius read 0 when their keys are missing.
        this.radius = landmark.optInt("radius");
    }

    public int getId() {
        return id;
    }

    public String getCity() {
        return city;
    }
    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getGps() {
        return gps;
    }

    public String getUrlPicture() {
        return urlPicture;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it show up in this landmark.
     */
    public JSONArray getShop() {
        return shopArray;
    }

    public int getRadius(){
        return radius;
    }
}
