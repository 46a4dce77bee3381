/*
 * Builds a venue record from a server JSON object by reading the nested cover_photo, location and
 * categories objects and the flat boolean amenity flags, then exposes the values through getters.
 * The private opt helpers turn missing or JSON-null fields into empty strings or nulls. The
 * amenity getters map each nullable flag to "", "Yes" or "No" for display. A second constructor
 * takes ready values, and the static Gson pair converts an instance to and from a JSON string made
 * from its fields.
 */
package com.renronix.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renronix.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Market {
    /**
     * Public and mutable: this class starts it as "" and never assigns it again, so any distance
     * text comes from outside the class.
     */
    public String formattedDistance = "";
    public String photoUrl = "";
    
    private int id;
    private String publicId, slug;
    private String name, street, city, state, country, formattedAddress, coverPhotoUrl, placeId;
    private String phone, email, website, genres;

    private Integer reviewCount;

    /**
     * The amenity flags are Boolean rather than boolean so that null can mean "not reported". The
     * getters keep that apart from false by returning "" instead of "No".
     */
    private Boolean qiblaDirection;
    private Boolean prayingRoom;
    
    
    private Boolean vegetarianSeafood;
    private Boolean noAlcoholInRoom;
    private Boolean prayingMat;
    private Boolean halalMeat;
    private Boolean halalBeverageInRoom;
    private Boolean noPorkAlcohol;
    
    private Integer shopPhotoCount;

    private Coordinate coordinate;
    /**
     * Holds the same latitude and longitude as coordinate, but only once the JSON constructor
     * found a location coordinate; otherwise it stays null.
     */
    private LatLng latLngCoordinate;
    
    public Market(int id, String name, String formattedAddress, Coordinate coordinate, String coverPhotoUrl,
                  String country) {
        this.id = id;
        this.name = name;
        this.formattedAddress = formattedAddress;
        this.coverPhotoUrl = coverPhotoUrl;
        this.country = country;
    }
    
    
    /**
     * Parses a server venue object. Every key is optional: a missing nested object leaves its
     * fields null, or at their initial values for photoUrl and formattedDistance.
     */
    public Market(JSONObject json){
        this.id = json.optInt("id");
        this.publicId = json.optString("public_id", "");
        this.slug = json.optString("slug", "");
        this.name = json.optString("name", "");
        
        JSONObject coverPhoto = json.optJSONObject("cover_photo");
        if(coverPhoto!=null) {
            // The helper checks isNull first, so a JSON null ssl_url gives "" instead of a
            // stringified null.
            coverPhotoUrl = optString(coverPhoto, "ssl_url");
            optInt(coverPhoto, "width");
            optInt(coverPhoto, "height");
            photoUrl = coverPhoto.optString("ssl_url");
        }
        
        JSONObject location = json.optJSONObject("location");
        if (location != null){
            this.street = optString(location, "street");
            this.city = optString(location, "city");
            this.state = optString(location, "state");
            optString(location, "postal_code");
            this.country = optString(location, "country_code");
            this.formattedAddress = optString(location, "formatted_address");
            this.placeId =  optString(location, "place_id");
            
            // coordinate and latLngCoordinate are set together from one nested object, so either
            // both are present or both are null.
            JSONObject coordinateJson = location.optJSONObject("coordinate");
            if(coordinateJson != null) {
                this.coordinate = new Coordinate(coordinateJson);
                this.latLngCoordinate = new LatLng(this.coordinate.getLatitude(), this.coordinate.getLongitude());
            }

            // The address may come as an array of lines instead of a single string
            if(!StringUtils.isValid(formattedAddress)) {
                // Fallback for an address sent as a JSON array of lines. If the array is also
                // missing, formattedAddress ends up as "".
                JSONArray formattedAddressArray = location.optJSONArray("formatted_address");
                String formattedAddress = "";
                
                if(formattedAddressArray != null) {
                    for(int i=0; i<formattedAddressArray.length(); i++) {
                        if(formattedAddress != null) {
                            try {
                                // JSONArray.join quotes string elements, so the quotes are
                                // stripped afterwards. For example, ["12 Main St","Springfield"]
                                // gives "12 Main St", "Springfield" and then 12 Main St,
                                // Springfield. Each loop pass recomputes the same joined string.
                                formattedAddress = formattedAddressArray.join(", ").replaceAll("\"", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                
                this.formattedAddress = formattedAddress;
            }
        }

        this.phone = json.optString("phone");
        this.email = json.optString("email","");
        this.website = json.optString("website", "");

        StringBuilder genresBuilder;
        genresBuilder = new StringBuilder();
        
        // Only the first two categories are used, joined with ", "; a third or later category
        // never appears. For example, short names Thai, Cafe and Bakery give "Thai, Cafe".
        JSONArray categories = json.optJSONArray("categories");
        
        if(categories != null){
            for (int i = 0; i <categories.length(); i++) {
                if(i == 0){
                    JSONObject category = categories.optJSONObject(i);
                    genresBuilder.append(category.optString("short_name", ""));
                }
                if(i == 1){
                    JSONObject category2 = categories.optJSONObject(i);
                    String category = category2.optString("short_name", "");
                    genresBuilder.append(", ").append(category);
                }
            }
        }
        // With no categories array, or when every used short_name is empty, the builder stays
        // empty and the genre falls back to the fixed label "Market".
        if(genresBuilder.length() != 0){
            this.genres = genresBuilder.toString();
        } else {
            this.genres = "Market";
        }

        // optBoolean returns null both for a missing key and for an explicit JSON null, because
        // isNull is true in both cases.
        this.qiblaDirection = optBoolean(json, "qibla_direction");
        this.prayingRoom = optBoolean(json, "praying_room");
        this.vegetarianSeafood = optBoolean(json, "vegetarian_seafood");
        this.noAlcoholInRoom = optBoolean(json, "no_alcohol_in_room");
        this.prayingMat = optBoolean(json, "praying_mat");
        this.halalMeat = optBoolean(json, "halal_meat");
        this.halalBeverageInRoom = optBoolean(json, "halal_beverage_in_room");
        this.noPorkAlcohol = optBoolean(json, "no_pork_alcohol");
        
        // Defaults to 0 when absent, so this count is non-null after JSON parsing, unlike the
        // amenity flags.
        this.shopPhotoCount = json.optInt("shop_photo_count", 0);
    }
    
    
    /**
     * Static and taking the instance, so it does not override Object.toString. Gson serialises
     * every non-transient field, including latLngCoordinate, and toObject reads that form back.
     */
    public static String toString(Market item) {
        Gson gson = new Gson();
        return gson.toJson(item);
    }
    
    public static Market toObject(String data) {
        Gson gson = new Gson();
        return gson.fromJson(data,new TypeToken<Market>(){}.getType());
    }

    
    public int getId() {
        return id;
    }
    public String getPublicId() {
        return publicId;
    }
    public String getSlug() {
        return slug;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }

    public String getCoverPhotoUrl() { return coverPhotoUrl; }
    
    public Integer getShopPhotoCount() {
        return shopPhotoCount;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    /**
     * Joins city and then state with ", " through StringUtils.join. For example, city Austin and
     * state TX give "Austin, TX".
     */
    public String getLocation() { // city and state
        String[] list = {getCity(), getState()};
        return StringUtils.join(list, ", ");
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String id) {
        this.placeId = id;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }
    
    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
    
    public String getWebsite() {
        return website;
    }
    public String getGenres() {
        return genres;
    }


    /**
     * Three-way display value: null gives "", true gives "Yes" and false gives "No". The other
     * amenity getters below follow the same mapping.
     */
    public String getQiblaDirection() {
        if(qiblaDirection==null){
            return "";
        } else if (qiblaDirection){
            return "Yes";
        }
        return "No";
    }

    public String getPrayingRoom() {
        if(prayingRoom==null){
            return "";
        } else if (prayingRoom){
            return "Yes";
        }
        return "No";
    }
    public String getVegetarianSeafood() {
        if(vegetarianSeafood == null) {
            return "";
        } else if (vegetarianSeafood) {
            return "Yes";
        }
        return "No";
    }

    public String getNoAlcoholInRoom() {
        if(noAlcoholInRoom == null) {
            return "";
        } else if (noAlcoholInRoom) {
            return "Yes";
        }
        return "No";
    }
    
    public String getPrayingMat() {
        if(prayingMat == null) {
            return "";
        } else if (prayingMat) {
            return "Yes";
        }
        return "No";
    }
    
    public String getHalalMeat() {
        if(halalMeat == null) {
            return "";
        } else if (halalMeat) {
            return "Yes";
        }
        return "No";
    }
    public String getHalalBeverageInRoom() {
        if(halalBeverageInRoom == null) {
            return "";
        } else if (halalBeverageInRoom) {
            return "Yes";
        }
        return "No";
    }
    public String getNoPorkAlcohol() {
        if(noPorkAlcohol == null) {
            return "";
        } else if (noPorkAlcohol) {
            return "Yes";
        }
        return "No";
    }

    /**
     * Returns "" when the key is missing or holds JSON null, and otherwise optString's string form
     * of the value.
     */
    private String optString(JSONObject json, String name) {
        if (json.isNull(name)) {
            return "";
        }
        return json.optString(name, "");
    }

    /**
     * Returns null for a missing or null key. A present but non-numeric value falls through to
     * optInt and yields 0.
     */
    private Integer optInt(JSONObject json, String name) {
        if (json.isNull(name)) {
            return null;
        }
        return json.optInt(name);
    }

    private Long optLong(JSONObject json, String name) {
        if (json.isNull(name)) {
            return null;
        }
        return json.optLong(name);
    }

    /**
     * A present value that optBoolean cannot read as a boolean comes back as false, not null.
     */
    private Boolean optBoolean(JSONObject json, String name) {
        if (json.isNull(name)) {
            return null;
        }
        return json.optBoolean(name);
    }
}
