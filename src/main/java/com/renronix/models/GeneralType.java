/*
 * Integer codes for general content kinds, spaced in tens so each is distinct.
 */
package com.renronix.models;

public class GeneralType {
    public static final int REVIEW = 10;
    public static final int ADD_REVIEW_PHOTO = 20;
    public static final int PHOTO = 30;
    public static final int CHECKIN = 40;
    public static final int USER_PROFILE = 50;
}
