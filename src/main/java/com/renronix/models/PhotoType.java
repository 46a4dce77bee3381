/*
 * Holds lowercase string constants for photo categories: exterior, people, interior, menu and
 * dish.
 */
package com.renronix.models;

public class PhotoType {
    public static final String EXTERIOR = "exterior";
    public static final String PEOPLE = "people";
    public static final String INTERIOR = "interior";
    public static final String MENU = "menu";
    public static final String DISH = "dish";
}
