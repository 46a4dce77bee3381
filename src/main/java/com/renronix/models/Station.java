/*
 * Reads a station from JSON into immutable fields and precomputes a "latitude,longitude" string
 * once at construction, exposing all of them through getters.
 */
package com.renronix.models;

import org.json.JSONObject;

public class Station {
    private final String name;
    private final String nameHiragana;
    private final String nameKanji;
    private final Double latitude;
    private final Double longitude;
    private final String coordinateString;

    public Station(JSONObject json) {
        name = json.optString("name");
        nameHiragana = optString(json, "name_hiragana");
        nameKanji = optString(json, "name_kanji");
        // optDouble yields NaN for a missing or non-numeric value, so the coordinate string can
        // read "NaN,NaN".
        latitude = json.optDouble("latitude");
        longitude = json.optDouble("longitude");
        coordinateString = latitude + "," + longitude;
    }

    public String getName() {
        return name;
    }

    public String getHiraganaName() {
        return nameHiragana;
    }

    public String getKanjiName() {
        return nameKanji;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getCoordinateString() {
        return coordinateString;
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, and either case returns
     * "". The name field uses json.optString directly instead of this helper.
     */
    private String optString(JSONObject json, String key) {
        if (json.isNull(key))
            return "";
        return json.optString(key, "");
    }
}
