/*
 * Every URL except the websocket one is SERVER with a fixed path appended, so pointing the app at
 * another backend needs only the one property.
 */
package com.renronix;

/**
 * Server addresses and keys. Every server base URL comes from one setting, the system property
 * "renronix.server" (default http://127.0.0.1:8080): the backend that serves this machine.
 */
public class Constants {
    public static final boolean DEBUG = false;

    /**
     * Read once when the class loads, so changing the property afterwards moves none of these
     * URLs.
     */
    public static final String SERVER = System.getProperty("renronix.server", "http://127.0.0.1:8080");

    public static final String API_KEY = "renronix-android";
    public static final String API_BASE_URL = SERVER;
    public static final String API_URL = SERVER + "/api";
    public static final String CHAT_API_URL = SERVER + "/chat";
    public static final String CHAT_CROSSBAR_URL = "ws://" + java.net.URI.create(SERVER).getHost() + ":" + (java.net.URI.create(SERVER).getPort() + 1) + "/ws";
    public static final String CHAT_CROSSBAR_REALM = "renronix";
    public static final String BANNER_API_URL = SERVER + "/banner";
    public static final String BUSINESS_API_URL = SERVER + "/business";
    public static final String BENTO_API_URL = SERVER + "/bento/api";
    public static final String BENTO_WEB_URL = SERVER + "/bento";
    public static final String BRANCH_URL = SERVER + "/link";
    public static final String GOOGLE_API_URL = SERVER + "/maps/api";
    public static final String FOURSQUARE_API_URL = SERVER + "/foursquare/v2";
    public static final String UXCAM_KEY = "renronix-uxcam";
}
