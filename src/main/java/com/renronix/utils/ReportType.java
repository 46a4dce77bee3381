package com.renronix.utils;

/**
 * The problems a shop report can name. type is the row title, which also heads its line in the
 * report text.
 */
public enum ReportType {
    WAS_CLOSED("Restaurant was closed"),
    NAME("Name"),
    PHONE("Phone number"),
    ADDRESS("Address"),
    LOCATION("Location on map is wrong"),
    BUSINESS_HOURS("Business hours"),
    CLOSED_ON("Closed on"),
    HALAL_STATUS("Halal status"),
    OTHERS("Others");

    public String type;

    ReportType(String type) {
        this.type = type;
    }
}
