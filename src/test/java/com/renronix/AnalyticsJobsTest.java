/*
 * Drives MainActivity through a controller so tests can leave, pause and resume it, then checks
 * UXCam recording and the session rows the backend stores. In Japan, leaving the app sends the
 * session link and stops recording. In Malaysia, leaving only stops recording. While the check-in
 * screen from the "+" tab is open, leaving sends nothing; Back sends the link. The event tests
 * read the "[FLURRY] " lines AnalyticsUtils logs, first as a guest and then as the signed-in user.
 */
package com.renronix;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;

import com.renronix.screens.MainActivity;
import com.renronix.utils.UserSettings;
import com.uxcam.UXCam;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Analytics and UXCam. Events go to the served Flurry, Firebase and Facebook libraries, which
 * reach no service here; AnalyticsUtils logs each event it has handed to them, which is what the
 * tests read. UXCam's session link goes to the backend.
 */
public class AnalyticsJobsTest extends AppTest {

    @Test
    public void leavingTheAppInJapanSendsTheUXCamSessionLink() throws Exception {
        signIn();
        ActivityController<MainActivity> main = launch();
        String session = UXCam.urlForCurrentSession();
        assertTrue(UXCam.isRecording());

        main.userLeaving();
        waitFor("the session link", () -> rows("uxcam_sessions").size() == 1);
        JSONObject sent = rows("uxcam_sessions").get(0);
        assertEquals("http://" + session, sent.getString("link"));
        assertEquals("2", sent.getString("user_id"));
        assertEquals("JP", sent.getString("country"));
        // Recording is polled here, not asserted at once as it is in the next test.
        waitFor("the session stopped", () -> !UXCam.isRecording());
    }

    @Test
    public void elsewhereTheSessionOnlyStopsAndAfterAnInAppScreenOnlyBackSendsIt() {
        signIn();
        // The country is set before launch, so this session runs as Malaysia.
        UserSettings.setSelectedCountryCode("MY");
        ActivityController<MainActivity> main = launch();
        main.userLeaving();
        assertFalse(UXCam.isRecording());

        UserSettings.setSelectedCountryCode("JP");
        // Brings the left screen back to the front, now with Japan as the country.
        main.pause().resume();
        // Tab 2 is the "+" tab that holds the check-in button.
        main.get().mTabLayout.setSelectedTabPosition(2);
        main.get().findViewById(R.id.fab_check_in).performClick(); // an in-app screen
        main.userLeaving();
        assertTrue(UXCam.isRecording());
        assertTrue(rows("uxcam_sessions").isEmpty());

        // Back on the main screen is what finally sends the link.
        main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor("the session link", () -> rows("uxcam_sessions").size() == 1);
    }

    @Test
    public void eventsCarryTheSignedInUsersCountriesAndAGuestsNone() {
        // No sign-in comes first, so these events are a guest's.
        MainActivity guest = launch().get();
        guest.mTabLayout.setSelectedTabPosition(1);
        assertTrue(events().contains("[FLURRY] eventName=\"Ranking (on toolbar) Tapped\""));

        signIn();
        MainActivity main = launch().get();
        main.mTabLayout.setSelectedTabPosition(2);
        main.findViewById(R.id.fab_check_in).performClick();
        // An empty string when the event is missing makes the assertion below fail instead of
        // throwing.
        String checkIn = events().stream().filter(e -> e.contains("\"Check In button tapped\"")).findFirst().orElse("");
        assertTrue(checkIn, checkIn.contains("Nationality=Malaysia") && checkIn.contains("Lives in=Japan"));
    }

    /** The events AnalyticsUtils has handed to the libraries, as it logs them. */
    private static List<String> events() {
        // ShadowLog keeps every logged message; only those with the analytics prefix count as
        // events.
        return ShadowLog.getLogs().stream().map(l -> l.msg).filter(m -> m.startsWith("[FLURRY] "))
                .collect(Collectors.toList());
    }

    private ActivityController<MainActivity> launch() {
        return startController(MainActivity.class, new Intent(app, MainActivity.class));
    }
}
