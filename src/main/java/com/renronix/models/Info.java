/*
 * A title and details pair stored through Realm and shown as a details row in shop info lists.
 */
package com.renronix.models;

import com.renronix.screens.shopdetails.InfoItem;

import io.realm.RealmObject;

public class Info extends RealmObject implements InfoItem {
    public String details;
    public String title;

    /**
     * Realm needs this no-argument constructor.
     */
    public Info() {
    }

    public Info(String title, String details) {
        this.title = title;
        this.details = details;
    }

    public int getInfoItemType() {
        return InfoItem.TYPE_DETAILS;
    }
}
