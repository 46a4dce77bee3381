/*
 * Keeps one process-wide Volley queue behind static methods. init must run before any other call,
 * because getRequestQueue throws IllegalStateException while the queue is null.
 */
package com.renronix.networking;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {
    private static RequestQueue mRequestQueue;

    private RequestManager() {
    }

    public static void init(Context context) {
        // Calling init again replaces the queue without cancelling requests already added to the
        // old one.
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue == null) throw new IllegalStateException("Not initialized");
        return mRequestQueue;
    }

    public static <T> Request<T> start(Request<T> request) {
        return getRequestQueue().add(request);
    }

    public static void stopAll(Object tag) {
        getRequestQueue().cancelAll(tag);
    }

    public static void stopAll() {
        // The filter accepts every request, so all requests are cancelled whatever their tag.
        getRequestQueue().cancelAll(request -> true);
    }
}
