/*
 * Pairs a title with a description and classifies it by title as address, phone or normal, so a
 * viewer can tell what kind of entry it is.
 */
package com.renronix.models;

public class ShopInfo {
    public static int TYPE_NORMAL = 0;
    public static int TYPE_ADDRESS =1;
    public static int TYPE_PHONE = 2;

    public String title;
    public String description;
    public int type;

    /**
     * Title must be non-null, since toLowerCase is called on it. Matching ignores case, so "Phone"
     * or "PHONE" gives TYPE_PHONE, and any other title gives TYPE_NORMAL.
     */
    ShopInfo(String title, String description) {
        this.title = title;
        this.description = description;
        switch (this.title.toLowerCase()) {
            case "address":
                type = TYPE_ADDRESS;
                break;
            case "phone":
                type = TYPE_PHONE;
                break;
            default:
                type = TYPE_NORMAL;
                break;
        }
    }
}
