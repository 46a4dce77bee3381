package com.renronix.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

/**
 * A concierge service that can be ordered. The price is kept as display text in ringgit, so a
 * price of 0 reads "RM0.0", the value the screens treat as free.
 */
public class Concierge {

    private int id;
    private String name;
    private String price;
    private String coverPhotoUrl = "";

    public Concierge(JSONObject jsonObject) {
        id = jsonObject.optInt("id");
        name = jsonObject.optString("name");
        price = "RM" + jsonObject.optDouble("price");
        JSONObject coverPhoto = jsonObject.optJSONObject("cover_photo");
        if (coverPhoto != null) {
            coverPhotoUrl = coverPhoto.optString("ssl_url", "");
        }
    }

    /**
     * Gson writes the fields by name, so the string only round-trips through toObject.
     */
    public static String toString(Concierge concierge) {
        Gson gson = new Gson();
        return gson.toJson(concierge);
    }

    public static Concierge toObject(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<Concierge>(){}.getType());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getCoverPhotoUrl() {
        return coverPhotoUrl;
    }
}
