package com.renronix.utils;

/**
 * What a search looks for. type is the value passed between screens and sent as "requestfor"; the
 * result titles use it as a word, for example "Searching all restaurants near ...".
 */
public enum SearchType {
    SHOP("restaurant"),
    MOSQUE("mosque"),
    USER("user"),
    HOTEL("hotel"),
    MARKET("market");

    public String type;

    SearchType(String type) {
        this.type = type;
    }
}
