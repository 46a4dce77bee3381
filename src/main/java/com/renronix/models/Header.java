/*
 * A plain title row in a shop-details list; getInfoItemType marks it as a header.
 */
package com.renronix.models;

import com.renronix.screens.shopdetails.InfoItem;

public class Header implements InfoItem {
    public String title;

    public Header(String title) {
        this.title = title;
    }

    public int getInfoItemType() {
        return InfoItem.TYPE_HEADER;
    }
}
