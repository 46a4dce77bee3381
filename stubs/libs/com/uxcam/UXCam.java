// Stand-in for UXCam's session-recording SDK (not served): keeps its state, records nothing.
package com.uxcam;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * It keeps the key, the session (a generated id), the user identity and properties, and builds
 * the dashboard links from them.
 */
public class UXCam {

    private static final String DASHBOARD = "app.uxcam.com/";

    private static String appKey;
    private static String sessionId;
    private static String userIdentity;
    private static final Map<String, Object> USER_PROPERTIES = new HashMap<>();
    private static final List<OnVerificationListener> LISTENERS = new ArrayList<>();

    /** Sets the key, starts a session if none runs, and tells the listeners how the key fared. */
    public static synchronized void startWithKey(String key) {
        appKey = key;
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        for (OnVerificationListener listener : LISTENERS) {
            notify(listener);
        }
    }

    /** Called back at once when a key is already set, and again whenever one is set. */
    public static synchronized void addVerificationListener(OnVerificationListener listener) {
        LISTENERS.add(listener);
        if (appKey != null) {
            notify(listener);
        }
    }

    private static void notify(OnVerificationListener listener) {
        if (appKey.isEmpty()) {
            listener.onVerificationFailed("Empty app key");
        } else {
            listener.onVerificationSuccess();
        }
    }

    /** The current session's link, without a scheme; "" when no session runs. */
    public static synchronized String urlForCurrentSession() {
        return sessionId == null ? "" : DASHBOARD + "session/" + sessionId;
    }

    /** The link to the current user's sessions, without a scheme. */
    public static synchronized String urlForCurrentUser() {
        return DASHBOARD + "user/" + Uri.encode(userIdentity == null ? "" : userIdentity);
    }

    public static synchronized void setUserIdentity(String identity) {
        userIdentity = identity;
    }

    public static synchronized void setUserProperty(String name, String value) {
        USER_PROPERTIES.put(name, value);
    }

    public static synchronized void setUserProperty(String name, boolean value) {
        USER_PROPERTIES.put(name, value);
    }

    /** Ends the running session, if any, and starts another with a new id. */
    public static synchronized void startNewSession() {
        sessionId = UUID.randomUUID().toString();
    }

    public static synchronized void stopSessionAndUploadData() {
        sessionId = null;
    }

    public static synchronized boolean isRecording() {
        return sessionId != null;
    }
}
