/*
 * Stores a text together with its timestamp string in Realm, with no primary key. The empty
 * constructor is the one Realm uses to create instances.
 */
package com.renronix.models;

import io.realm.RealmObject;

public class Recent extends RealmObject {

    private String text;
    private String timestamp;

    public Recent() {
    }

    public Recent(final String text, final String timestamp) {

        this.text = text;
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
