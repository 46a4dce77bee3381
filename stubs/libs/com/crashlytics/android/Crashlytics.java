// Stand-in for Crashlytics (Fabric crash reporting, not served): keeps the keys and user id.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

/**
 * No report is sent; these are what it would attach to one.
 */
public class Crashlytics {

    private static final Map<String, String> KEYS = new HashMap<>();
    private static String userIdentifier;

    public static synchronized void setString(String key, String value) {
        KEYS.put(key, value);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
