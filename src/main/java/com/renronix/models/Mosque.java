/*
 * Models a mosque or prayer space parsed from a server JSON object. While parsing, it also
 * precomputes display strings: a distance label, a human-readable space type and a
 * nearby-restaurant suffix. A separate constructor reads the flat keys that getJSONObject writes,
 * so those two methods must agree on key names. The static Gson pair converts the whole object to
 * and from a JSON string.
 */
package com.renronix.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renronix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Mosque {
    private int id;
    private int commentCount;
    private int mosquePhotoCount;
    private Boolean fridayPrayer;
    private String type;
    private LatLng latLng;

    private String name, country, formattedAddress, coverPhotoUrl = "", placeId, capacity, parking;
    private String phoneNumber, email, website, publicId, slug;
    private String formattedDistance;
    private String shopCountToPrint;
    private Coordinate coordinate;

    public Mosque(int id, String name, String formattedAddress, Coordinate coordinate, String coverPhotoUrl,
                  String country) {
        this.id = id;
        this.name = name;
        this.formattedAddress = formattedAddress;
        this.coordinate = coordinate;
        this.coverPhotoUrl = coverPhotoUrl;
        this.country = country;
    }
    
    /**
     * Main server parser. Every key is optional, and missing strings mostly become "".
     */
    public Mosque(JSONObject json){
        this.id = json.optInt("id");
        // Unlike Market, the public id is read from the key public_ident.
        this.publicId = json.optString("public_ident", "");
        this.slug = json.optString("slug", "");
        this.name = json.optString("name", "");

        // Read first but used only at the end, where it selects the shopCountToPrint text.
        int nearbyShopCount = json.optInt("nearby_shop_count");
        JSONObject location = json.optJSONObject("location");
        if (location != null){
            JSONObject coordinateJson = location.optJSONObject("coordinate");
            if(coordinateJson != null) {
                this.coordinate = new Coordinate(coordinateJson);
                // latLng is set only here, so instances built by the other two constructors keep a
                // null latLng.
                this.latLng = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
            }

            try {
                this.formattedAddress = location.optString("formatted_address", "");
            } catch (Exception e) {
            }
            try {
                this.country = location.optString("country_code");
            } catch (Exception e) {
            }
        }
        
        JSONObject coverPhoto = json.optJSONObject("cover_photo");
        if(coverPhoto != null){
            this.coverPhotoUrl = coverPhoto.optString("ssl_url", "");
        }

        // A missing distance reads as 0 and still goes through formatDistance. Any value above
        // 100000 gets the fixed "Over 100km" label instead.
        int distanceInt = json.optInt("distance");
        if(distanceInt > 100000) {
            formattedDistance = "Over 100km";
        } else {
            formattedDistance = Utils.INSTANCE.formatDistance(distanceInt);
        }

        this.phoneNumber = json.optString("phone", "");
        this.email = json.optString("email", "");
        this.website = json.optString("website_url", "");
        this.capacity = json.optString("capacity", "");
        this.parking = json.optString("parking", "");
        this.fridayPrayer = optBoolean(json, "friday_prayer");
        this.commentCount = json.optInt("comment_count");
        this.type = json.optString("type", "");
        // The photo count comes from the comment_photo_count key and defaults to 0 when absent.
        this.mosquePhotoCount = json.optInt("comment_photo_count",0);

        // Turns the three known snake_case type values into spaced text, for example private_room
        // into "private room". Any other value, including "", is kept unchanged.
        switch (this.type) {
            case "private_space":
                this.type = "private space";
                break;
            case "private_room":
                this.type = "private room";
                break;
            case "public_space":
                this.type = "public space";
                break;
        }

        // Gives 0 → "", 1 → " | 1 restaurant nearby" and 5 → " | 5 restaurants nearby". A negative
        // count matches no branch and leaves the field null.
        if (nearbyShopCount == 0) {
            shopCountToPrint = "";
        } else if( nearbyShopCount == 1){
            shopCountToPrint = " | " + nearbyShopCount + " restaurant nearby";
        } else if (nearbyShopCount > 1){
            shopCountToPrint = " | " + nearbyShopCount + " restaurants nearby";
        }
    }


    /**
     * Reads the flat camelCase form that getJSONObject produces, not the server form; the boolean
     * argument only selects this overload. A missing place_id gives null here, not "".
     */
    public Mosque(JSONObject json, boolean isFromSearch) {

        this.id = json.optInt("id");
        this.name = json.optString("name", "");
        this.formattedAddress = json.optString("formattedAddress", "");
        this.placeId = json.optString("place_id", null);
        
        JSONObject coordinateJson = json.optJSONObject("coordinate");
        if(coordinateJson != null) {
            this.coordinate = new Coordinate(coordinateJson);
        }
        
        this.coverPhotoUrl = json.optString("coverPhotoUrl", "");
        this.country = json.optString("country", "");
    }


    public static String toString(Mosque item) {
        Gson gson = new Gson();
        return gson.toJson(item);
    }

    public static Mosque toObject(String data) {
        Gson gson = new Gson();
        return gson.fromJson(data,new TypeToken<Mosque>(){}.getType());
    }

    /**
     * Writes the fields that the flag-taking constructor reads back. coordinate must be non-null,
     * or the coordinate lines throw a NullPointerException. Returns null if JSONObject.put raises
     * JSONException.
     */
    public JSONObject getJSONObject(){

        JSONObject json = new JSONObject();
        try{
            json.put("id", id);
            json.put("name",name);
            json.put("formattedAddress", formattedAddress);
            json.put("coverPhotoUrl", coverPhotoUrl);
            json.put("country", country);
            json.put("place_id", placeId);
            JSONObject coordinateJson = new JSONObject();
            coordinateJson.put("latitude", coordinate.getLatitude());
            coordinateJson.put("longitude", coordinate.getLongitude());
            coordinateJson.put("string", coordinate.getString());
            coordinateJson.put("display_string", coordinate.getDisplayString());
            json.put("coordinate",coordinateJson);
            return json;
        }catch(JSONException e){
        }
        return null;
    }


    public void setFormattedDistance(String formattedDistance) {
        this.formattedDistance = formattedDistance;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getSlug() {
        return slug;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCoverPhotoUrl() { return coverPhotoUrl; }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String id) {
        this.placeId = id;
    }

    public String getFormattedDistance() {
        return formattedDistance;
    }

    public String getCountry() {
        return country;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public String getType() {
        return type;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Same three-way mapping as the Market amenity getters: null gives "", true gives "Yes" and
     * false gives "No".
     */
    public String getFridayPrayer() { // MOSQUE only
        if(fridayPrayer == null) {
            return "";
        } else if (fridayPrayer) {
            return "Yes";
        }
        return "No";
    }

    public String getShopCountToPrint() {
        return shopCountToPrint;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getMosquePhotoCount() {
        return mosquePhotoCount;
    }
    public String getCapacity() {
        return capacity;
    }
    public String getParking() {
        return parking;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * Returns null for a missing or JSON-null key, which is how getFridayPrayer tells "unknown"
     * apart from false.
     */
    private Boolean optBoolean(JSONObject json, String name) {
        if (json.isNull(name)) {
            return null;
        }
        return json.optBoolean(name);
    }
}
