/*
 * Six distinct int constants from 0 to 5, one per item kind, for use as comment type codes.
 */
package com.renronix.models;

public class CommentType {

    public static final int REVIEW_COMMENT = 0;
    public static final int NEWS_COMMENT   = 1;
    public static final int PHOTO_COMMENT  = 2;
    public static final int MOSQUE_COMMENT = 3;
    public static final int HOTEL_COMMENT  = 4;
    public static final int MARKET_COMMENT  = 5;
}
