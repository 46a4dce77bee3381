package com.renronix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.renronix.networking.RequestManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Helpers of the chat and invitation tests: wait out the replies in flight, find a dialog, call the backend's chat API. */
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

    /** The shown dialog with the title or message (others, such as Play services' notice, may show too). */
    protected static AlertDialog dialog(String text) {
        AlertDialog[] found = {null};
        waitFor("the dialog \"" + text + "\"", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!(d instanceof AlertDialog) || !d.isShowing()) continue;
                ShadowAlertDialog s = shadowOf((AlertDialog) d);
                if (text.equals(String.valueOf(s.getTitle())) || text.equals(String.valueOf(s.getMessage()))) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Presses the dialog's button (BUTTON_POSITIVE, ...). */
    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
