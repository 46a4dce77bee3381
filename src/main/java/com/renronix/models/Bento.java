/*
 * Holds one bento menu entry read from JSON: identifier, name, description, image address and
 * price.
 */
package com.renronix.models;

import org.json.JSONObject;

public class Bento {
    private String publicId;
    private String name;
    private String description;
    private String imageUrl;
    private double price;

    public Bento(JSONObject responseObject) {
        // Every string falls back to an empty string and price to 0, so getters never return null;
        // the identifier comes from the "public_ident" key.
        publicId = responseObject.optString("public_ident","");
        name = responseObject.optString("name","");
        description = responseObject.optString("description","");
        imageUrl = responseObject.optString("image_url","");
        price = responseObject.optDouble("price", 0);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public double getPrice() {
        return price;
    }

    public String getPublicId() {
        return publicId;
    }
}
