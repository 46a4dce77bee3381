/*
 * Integer codes for post kinds, 0 to 5, compared as plain ints.
 */
package com.renronix.models;

public class PostType {

    public static final int REVIEW_POST = 0;
    public static final int NEWS_POST = 1;
    public static final int PHOTO_POST = 2;
    public static final int MOSQUE_POST = 3;
    public static final int HOTEL_POST = 4;
    public static final int MARKET_POST = 5;

}
