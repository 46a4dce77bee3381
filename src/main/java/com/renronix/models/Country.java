package com.renronix.models;

/**
 * A country as listed by CountryDialog: its two-letter code and its display name.
 */
public class Country {

    private String code;
    private String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
