/*
 * Maps each place category to the display label stored in type.
 */
package com.renronix.utils;

public enum PlaceType {
    SHOP("Restaurant"),
    MOSQUE("Mosque"),
    HOTEL("Hotel"),
    MARKET("Supermarket"),
    AIRBNB("AirBnb");

    public String type;

    PlaceType(String type) {
        this.type = type;
    }
}
