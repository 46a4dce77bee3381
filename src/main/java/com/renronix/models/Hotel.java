/*
 * Holds one hotel, built either from a few known values or from a JSON object with cover photo,
 * affiliate, location, contact, categories and amenity flags. The private opt helpers turn a
 * missing or JSON-null value into "" or null. The amenity flags stay nullable Booleans, which the
 * getters render as "Yes", "No" or "". toString and toObject round-trip a whole instance through
 * Gson.
 */
package com.renronix.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renronix.utils.StringUtils;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hotel {
    /**
     * Defaults to "" and is replaced only when a cover photo object is present.
     */
    public String photoUrl = "";

    private String affiliateName;

    private String affiliateUrl;

    private int id;
    private String publicId;
    private String slug;
    /**
     * An amenity flag is null when the JSON omits it or holds null, and the getters show that as
     * an empty string.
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

    private String name;
    private String coverPhotoUrl;
    private String street;
    private String city;
    private String state;
    private String country;
    private String placeId;

    private String formattedAddress;
    private Coordinate coordinate;

    private String genres;
    private String website;
    private String email;
    private String phone;

    /**
     * Builds a minimal hotel and stores countryCode in country. The object fields not passed stay
     * null, except photoUrl, which keeps "".
     */
    public Hotel(int id, String name, String formattedAddress, Coordinate coordinate, String photoUrl, String countryCode) {
        this.id = id;
        this.name = name;
        this.formattedAddress = formattedAddress;
        this.coordinate = coordinate;
        this.coverPhotoUrl = photoUrl;
        this.country = countryCode;
    }

    /**
     * Most top-level strings fall back to "". Nested strings go through the optString helper, so a
     * JSON null also becomes "". A missing location or affiliate object leaves its fields null,
     * and a missing cover photo leaves coverPhotoUrl null.
     */
    public Hotel(JSONObject info) {
        this.id = info.optInt("id");
        this.publicId = info.optString("public_id", "");
        this.slug = info.optString("slug", "");
        this.name = info.optString("name", "");

        JSONObject coverPhotoData = info.optJSONObject("cover_photo");
        if (coverPhotoData != null) {
            this.coverPhotoUrl = optString(coverPhotoData, "ssl_url");

            optInt(coverPhotoData,"width");
            optInt(coverPhotoData,"height");

            // Holds the same URL as coverPhotoUrl, but it is read with org.json's optString
            // directly rather than through the null-checking helper.
            this.photoUrl = coverPhotoData.optString("ssl_url");
        }

        JSONObject affInfo = info.optJSONObject("affiliate");
        if(affInfo != null){
            this.affiliateUrl = optString(affInfo, "url");
            this.affiliateName = optString(affInfo, "name");
        }


        JSONObject locationData = info.optJSONObject("location");
        if (locationData != null) {
            this.street = optString(locationData, "street");
            this.city = optString(locationData, "city");
            this.state = optString(locationData, "state");
            this.country = optString(locationData, "country_code");
            this.formattedAddress = optString(locationData, "formatted_address");
            this.placeId = optString(locationData, "place_id");

            JSONObject coordinateData = locationData.optJSONObject("coordinate");
            if (coordinateData != null) {
                this.coordinate = new Coordinate(coordinateData);

            }
            // formattedAddress here is still the field assigned above, because the local array
            // with the same name is declared only after this check.
            if (!StringUtils.isValid(formattedAddress)) {
                JSONArray formattedAddress = locationData.optJSONArray("formatted_address");
                String text = "";
                // When the string form is empty, formatted_address is read as an array. join
                // quotes each string, so the quotes are stripped, turning ["1 Main
                // St","Springfield"] into 1 Main St, Springfield. Every pass computes the same
                // text, and an empty array leaves "".
                for (int i = 0; i < formattedAddress.length(); i++) {
                    try {
                        text = formattedAddress.join(", ").replaceAll("\"", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                this.formattedAddress = text;
            }
        }

        // No fallback is given, so a missing phone yields "" from optString.
        this.phone = info.optString("phone");

        this.email = info.optString("email", "");
        this.website = info.optString("website", "");
        JSONArray categories = info.optJSONArray("categories");
        StringBuilder values = new StringBuilder();
        if (categories != null) {
            // Only the first two categories count: index 0 adds its short_name, and index 1 adds
            // ", " and its short_name, for example "Resort, Spa".
            for (int i = 0; i < categories.length(); i++) {
                if (i == 0) {
                    values.append(categories.optJSONObject(i).optString("short_name", ""));
                }
                if (i == 1) {
                    String shortName = categories.optJSONObject(i).optString("short_name", "");
                    String comma = ", ";
                    values.append(comma);
                    values.append(shortName);
                }
            }

        }
        // With no category names, genres falls back to "Hotel".
        if (values.length() != 0) {
            this.genres = values.toString();
        } else {
            this.genres = "Hotel";
        }

        this.qiblaDirection = optBoolean(info, "qibla_direction");
        this.prayingRoom = optBoolean(info, "praying_room");
        this.vegetarianSeafood = optBoolean(info, "vegetarian_seafood");
        this.noAlcoholInRoom = optBoolean(info, "no_alcohol_in_room");
        this.prayingMat = optBoolean(info, "praying_mat");
        this.halalMeat = optBoolean(info, "halal_meat");
        this.halalBeverageInRoom = optBoolean(info, "halal_beverage_in_room");
        this.noPorkAlcohol = optBoolean(info, "no_pork_alcohol");
        // In this constructor a missing photo count reads as 0, never null.
        this.shopPhotoCount = info.optInt("shop_photo_count", 0);
    }

    /**
     * A static helper, not an override of Object.toString; Gson serializes the instance's fields
     * to a JSON string.
     */
    public static String toString(Hotel hotel) {
        Gson gson = new Gson();
        return gson.toJson(hotel);
    }

    /**
     * Reverses toString; the anonymous TypeToken subclass gives Gson the Hotel type.
     */
    public static Hotel toObject(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<Hotel>() {
        }.getType();

        return gson.fromJson(json, type);

    }

    public Integer getShopPhotoCount() {
        return shopPhotoCount;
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

    public String getCoverPhotoUrl() {
        return coverPhotoUrl;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    /**
     * Joins city and state with ", " through StringUtils.join.
     */
    public String getLocation() {
        return StringUtils.join(new String[]{getCity(), getState()}, ", ");
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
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

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getPhone() {
        return phone;
    }

    public String getGenres() {
        return genres;
    }

    /**
     * Maps the nullable flag three ways: null gives "", true gives "Yes" and false gives "No". The
     * seven getters below repeat this for their own flags.
     */
    public String getQiblaDirection() {
        if (qiblaDirection == null) {
            return "";
        } else if (qiblaDirection == true) {
            return "Yes";
        } else {
            return "No";
        }
    }

    public String getPrayingRoom() {
        if (prayingRoom == null) {
            return "";
        } else if (prayingRoom == true) {
            return "Yes";
        } else {
            return "No";
        }
    }

    public String getVegetarianSeafood() {
        if (vegetarianSeafood == null) {
            return "";
        } else if (vegetarianSeafood == true) {
            return "Yes";
        } else {
            return "No";
        }
    }

    public String getNoAlcoholInRoom() {
        if (noAlcoholInRoom == null) {
            return "";
        } else if (noAlcoholInRoom == true) {
            return "Yes";
        } else {
            return "No";
        }
    }

    public String getPrayingMat() {
        if (prayingMat == null) {
            return "";
        } else if (prayingMat == true) {
            return "Yes";
        } else {
            return "No";
        }
    }

    public String getHalalMeat() {
        if (halalMeat == null) {
            return "";
        } else if (halalMeat == true) {
            return "Yes";
        } else {
            return "No";
        }
    }

    public String getHalalBeverageInRoom() {
        if (halalBeverageInRoom == null) {
            return "";
        } else if (halalBeverageInRoom == true) {
            return "Yes";
        } else {
            return "No";
        }
    }

    public String getNoPorkAlcohol() {
        if (noPorkAlcohol == null) {
            return "";
        } else if (noPorkAlcohol == true) {
            return "Yes";
        } else {
            return "No";
        }
    }

    /**
     * isNull is true for both a missing key and an explicit JSON null, and either case returns ""
     * here.
     */
    private String optString(JSONObject data, String key) {
        if (data.isNull(key)) {
            return "";
        }

        return data.optString(key, "");
    }

    /**
     * Returns null rather than 0 when the key is missing or null; otherwise it returns optInt,
     * which gives 0 for a value it cannot read as a number.
     */
    private Integer optInt(JSONObject data, String key) {
        if (data.isNull(key)) {
            return null;
        }

        return data.optInt(key);
    }

    /**
     * Follows the same null rule as optInt, for long values.
     */
    private Long optLong(JSONObject data, String key) {
        if (data.isNull(key)) {
            return null;
        }

        return data.optLong(key);
    }

    /**
     * Returns null for a missing or null key, so the amenity getters can tell unknown from false;
     * otherwise it returns optBoolean, which gives false for a value it cannot read as a boolean.
     */
    private Boolean optBoolean(JSONObject data, String key) {
        if (data.isNull(key)) {
            return null;
        }

        return data.optBoolean(key);
    }

    /**
     * Null unless the JSON had an affiliate object; in that case the helper gives "" for its
     * missing keys.
     */
    public String getAffiliateUrl() {
        return affiliateUrl;
    }

    public String getAffiliateName() {
        return affiliateName;
    }
}
