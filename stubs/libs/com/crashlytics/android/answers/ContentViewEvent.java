// Stand-in for Fabric Answers' ContentViewEvent (not served): an event with custom attributes.
package com.crashlytics.android.answers;

import java.util.HashMap;
import java.util.Map;

public class ContentViewEvent {

    final Map<String, String> customAttributes = new HashMap<>();

    public ContentViewEvent putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return this;
    }
}
