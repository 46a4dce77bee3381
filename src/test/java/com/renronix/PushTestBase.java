package com.renronix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.renronix.services.fcm.MyFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Helpers of the push, deep-link, ads and analytics tests: pushes delivered to the service, the screens started. */
public abstract class PushTestBase extends AccountTestBase {

    /** A push as FCM hands it on: a notification block (when body is given) and the data pairs. */
    protected static RemoteMessage push(String title, String body, String... data) {
        Bundle b = new Bundle();
        if (body != null) {
            b.putString("gcm.n.e", "1");
            b.putString("gcm.n.title", title);
            b.putString("gcm.n.body", body);
        }
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        return new RemoteMessage(b);
    }

    /** Delivers the push to the app's messaging service, as FCM does while the app runs. */
    protected static void deliver(RemoteMessage message) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The intent that tapping the posted notification with the text starts. */
    protected Intent tap(String text) {
        for (Notification n : posted()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return shadowOf(n.contentIntent).getSavedIntent();
        }
        throw new AssertionError("no notification \"" + text + "\"");
    }

    /** Waits until the activity has started the given screen (skipping others it started), and returns the intent. */
    protected static Intent started(Activity from, Class<?> screen) {
        Intent[] found = {null};
        waitFor(screen.getSimpleName() + " to start", () -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The first intent of an ACTION_VIEW the activity started, after its replies have arrived. */
    protected static Intent startedView(Activity from) {
        Intent[] found = {null};
        waitFor("a link to open", () -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Lets the replies in flight arrive, then names the screens the activity started (the welcome pager aside). */
    protected static List<String> startedAfterReplies(Activity from) {
        long until = System.currentTimeMillis() + 1500;
        waitFor("replies", () -> System.currentTimeMillis() > until);
        List<String> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            String name = i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction();
            if (!name.endsWith("WelcomeActivity")) out.add(name);
        }
        return out;
    }
}
