/*
 * Builds a tour from its JSON record and prepares every price text once, in the constructor,
 * through formatPrice. A tour can be flattened to JSON with Gson through toString and rebuilt with
 * toObject. customHours is transient, so Gson skips it, while customHoursJson keeps its text;
 * after a round trip, getCustomHours rebuilds the array from that text and caches it. Variations
 * and child variations are parsed in array order into Variation objects, each with its own yen
 * price text.
 */
package com.renronix.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experience tour with its price packages (variations), children packages and booking hours.
 * The price texts are prepared here: minPriceText is the grouped minimum price without a currency
 * sign, and price is the yen range, for example "¥3,000 - ¥12,000".
 */
public class Tour {

    private int id;
    private String publicId;
    private String name;
    private String operator;
    private double minPrice;
    private double maxPrice;
    private String minPriceText;
    private String price;
    private String coverPhotoUrl = "";
    private boolean isCoverVideo;
    private String coverVideoId;
    private String city;
    private String state;
    private String country;
    private String details;
    private String duration;
    private String businessHours;
    private String meetingPoint;
    private String inclusions;
    private String exclusions;
    private String from;
    private String to;
    private boolean isCustomHours;
    /**
     * Null when the JSON has no "custom_hours" array.
     */
    private transient JSONArray customHours;
    private String customHoursJson;
    private boolean isChildren;
    private ArrayList<Variation> variations = new ArrayList<>();
    private ArrayList<Variation> childVariations = new ArrayList<>();

    public Tour(JSONObject jsonObject) {
        id = jsonObject.optInt("id");
        publicId = jsonObject.optString("public_ident");
        name = jsonObject.optString("name");
        operator = jsonObject.optString("operator");

        // A missing or non-numeric price falls back to 0, so a tour with no prices reads "¥0 -
        // ¥0".
        minPrice = jsonObject.optDouble("min_price", 0);
        maxPrice = jsonObject.optDouble("max_price", 0);
        // minPriceText is formatted once and reused inside price, so the two texts always agree.
        // For example, min 3000 and max 12000 give minPriceText "3,000" and price "¥3,000 -
        // ¥12,000".
        minPriceText = formatPrice(minPrice);
        price = "¥" + minPriceText + " - ¥" + formatPrice(maxPrice);

        JSONObject coverPhoto = jsonObject.optJSONObject("cover_photo");
        // Without a "cover_photo" object, coverPhotoUrl keeps its initial "" instead of becoming
        // null.
        if (coverPhoto != null) {
            coverPhotoUrl = coverPhoto.optString("ssl_url", "");
        }
        isCoverVideo = jsonObject.optBoolean("is_cover_video", false);
        coverVideoId = jsonObject.optString("cover_video_id");

        JSONObject location = jsonObject.optJSONObject("location");
        // Without a "location" object, city, state and country stay null. The other string fields
        // read through optString and get "" for a missing key.
        if (location != null) {
            city = location.optString("city");
            state = location.optString("state");
            country = location.optString("country_code");
        }

        details = jsonObject.optString("details");
        duration = jsonObject.optString("duration");
        businessHours = jsonObject.optString("business_hours");
        meetingPoint = jsonObject.optString("meeting_point");
        inclusions = jsonObject.optString("inclusions");
        exclusions = jsonObject.optString("exclusions");
        // Both are "HH:mm" times; BookTourActivity offers a slot every 30 minutes between them.
        from = jsonObject.optString("from");
        to = jsonObject.optString("to");
        isCustomHours = jsonObject.optBoolean("is_custom_hours", false);
        // optJSONArray gives null when "custom_hours" is absent or is not an array.
        customHours = jsonObject.optJSONArray("custom_hours");
        // This string is the only form of the custom hours that Gson writes, because customHours
        // is transient.
        customHoursJson = customHours != null ? customHours.toString() : null;
        isChildren = jsonObject.optBoolean("is_children", false);

        JSONArray variationArray = jsonObject.optJSONArray("variations");
        // Entries keep their order from the JSON array, and a missing "variations" array leaves
        // the list empty.
        if (variationArray != null) {
            for (int i = 0; i < variationArray.length(); i++) {
                variations.add(new Variation(variationArray.optJSONObject(i)));
            }
        }
        JSONArray childVariationArray = jsonObject.optJSONArray("child_variations");
        if (childVariationArray != null) {
            for (int i = 0; i < childVariationArray.length(); i++) {
                childVariations.add(new Variation(childVariationArray.optJSONObject(i)));
            }
        }
    }

    /**
     * At most two fraction digits, grouped every three digits, so 12000 gives "12,000".
     */
    private static String formatPrice(double value) {
        // A new formatter is built on each call. Grouping and decimal symbols follow the default
        // locale, and rounding is DecimalFormat's default half-even, so 1234.567 gives "1,234.57"
        // with English symbols.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        decimalFormat.setGroupingUsed(true);
        decimalFormat.setGroupingSize(3);
        return decimalFormat.format(value);
    }

    /**
     * Gson writes every field by name, so the string only round-trips through toObject.
     */
    public static String toString(Tour tour) {
        // This static overload takes the tour as an argument and is separate from
        // Object.toString().
        Gson gson = new Gson();
        return gson.toJson(tour);
    }

    public static Tour toObject(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<Tour>(){}.getType());
    }

    public int getId() {
        return id;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public double getMaxPrice() {
        return maxPrice;
    }

    public String getMinPriceText() {
        return minPriceText;
    }

    public String getPrice() {
        return price;
    }

    public String getCoverPhotoUrl() {
        return coverPhotoUrl;
    }

    public boolean isCoverVideo() {
        return isCoverVideo;
    }

    public String getCoverVideoId() {
        return coverVideoId;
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

    public String getDetails() {
        return details;
    }

    public String getDuration() {
        return duration;
    }

    public String getBusinessHours() {
        return businessHours;
    }

    public String getMeetingPoint() {
        return meetingPoint;
    }

    public String getInclusions() {
        return inclusions;
    }

    public String getExclusions() {
        return exclusions;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public boolean isCustomHours() {
        return isCustomHours;
    }

    public JSONArray getCustomHours() {
        // After toObject, customHours is null and customHoursJson may hold text, so the array is
        // parsed once here and cached. If the record had no custom hours, both fields are null and
        // the method returns null.
        if (customHours == null && customHoursJson != null) {
            try {
                customHours = new JSONArray(customHoursJson);
            } catch (JSONException e) {
                // When parsing fails, the method returns null. customHoursJson stays set, so the
                // next call tries to parse it again.
                customHours = null;
            }
        }
        return customHours;
    }

    public boolean isChildren() {
        return isChildren;
    }

    /**
     * The method returns the tour's own list, so any change a caller makes to it changes the tour.
     */
    public ArrayList<Variation> getVariations() {
        return variations;
    }

    public ArrayList<Variation> getChildVariations() {
        return childVariations;
    }

    /**
     * One price package. priceDetails is its label, for example "Premium Plan" or "2 persons or
     * more"; the booking screen reads the pax rules from that text.
     */
    public static class Variation {

        /**
         * priceNumber is the raw amount, for sums. price is its display text, so 4500 becomes
         * "¥4,500".
         */
        private double priceNumber;
        private String price;
        private String priceDetails;

        public Variation(JSONObject jsonObject) {
            // A missing price gives 0 and the text "¥0".
            priceNumber = jsonObject.optDouble("price", 0);
            price = "¥" + formatPrice(priceNumber);
            priceDetails = jsonObject.optString("price_details");
        }

        public String getPrice() {
            return price;
        }

        public String getPriceDetails() {
            return priceDetails;
        }

        public double getPriceNumber() {
            return priceNumber;
        }
    }
}
