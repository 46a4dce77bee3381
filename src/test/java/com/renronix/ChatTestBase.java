package com.renronix;

import com.renronix.networking.RequestManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/** Helpers of the chat and invitation tests: wait out the replies in flight, call the backend's chat API. */
public abstract class ChatTestBase extends PlaceTestBase {

    /** Runs the main looper until every request sent so far has had its reply handled. */
    protected static void settle() {
        Set<?> inFlight = ReflectionHelpers.getField(RequestManager.getRequestQueue(), "mCurrentRequests");
        waitFor("the replies in flight", () -> {
            synchronized (inFlight) {
                return inFlight.isEmpty();
            }
        });
    }

    /** A call on the backend's chat API as the user of the token; the reply. */
    protected JSONObject chat(String method, String path, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/chat" + path).openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "HN-Token " + token);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
