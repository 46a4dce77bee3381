package com.renronix.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * URL text helpers for the share links.
 */
public class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Decodes %-escapes as UTF-8, and "+" becomes a space. The url is returned unchanged if UTF-8
     * is unavailable.
     */
    public static String urlDecode(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }
}
