/*
 * Holds string constants for item kinds: shop, user, review, coupon, web URL, shop photo and news.
 */
package com.renronix.models;

public class PNRedirectItemType {
    public static final String SHOP = "shop";
    public static final String USER = "user";
    public static final String REVIEW = "review";
    public static final String COUPON = "coupon";
    public static final String WEBURL = "web_url";
    public static final String SHOP_PHOTO = "shop_photo";
    public static final String NEWS = "news";
}
