// Stand-in for Fabric Answers (analytics, not served). Nothing is sent; logged events are kept.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    private final List<ContentViewEvent> contentViews = new ArrayList<>();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public synchronized void logContentView(ContentViewEvent event) {
        contentViews.add(event);
    }
}
