/*
 * Robolectric tests of the prayer times screen and of its reminder alarms. Helpers reach
 * DetailTimePrayerActivity through the feed's prayer card, answer the place picker with crafted
 * results, and choose method and madhab entries. Shown times are compared with times computed
 * independently by the Adhan library in expected. The reminder tests pin Joda-Time's clock, find
 * alarms on the shadow AlarmManager and fire them by calling the receiver directly.
 * TimePrayerUtils keeps its settings in a static preferences object, so it is cleared before each
 * test and the Joda clock is restored after each one.
 */
package com.renronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete;
import com.renronix.adapters.RecycleFeedAdapter;
import com.renronix.screens.DetailTimePrayerActivity;
import com.renronix.screens.MainActivity;
import com.renronix.screens.home.FeedFragment;
import com.renronix.services.broadcastreceivers.PrayerTimeReminderBroadcastReceiver;
import com.renronix.utils.TimePrayerUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Prayer times and their reminders. Only FeedFragment builds the clickable prayer card
 * that opens the times, and no screen hosts FeedFragment (Home removes the card, the Me switch is
 * hidden): the tests host it in a bare activity and go on from the card's own click.
 */
public class PrayerJobsTest extends AppTest {

    /**
     * The ids follow the same order as the arrays built in expected (Fajr, sunrise, Dhuhr, Asr,
     * Maghrib, Isha), so shown and computed times compare index by index.
     */
    private static final int[] TIMES = {R.id.text_fajr_prayer_time, R.id.text_sunrise_prayer_time,
            R.id.text_dhuhr_prayer_time, R.id.text_asar_prayer_time, R.id.text_maghrib_prayer_time, R.id.text_isya_prayer_time};

    /** TimePrayerUtils keeps the preferences of the first app that touched it: start them empty. */
    @Before
    public void freshPrayerSettings() throws Exception {
        // The preferences field is private and static, so reflection reaches it and get(null)
        // reads it without an instance.
        Field f = TimePrayerUtils.class.getDeclaredField("timePrayerPref");
        f.setAccessible(true);
        ((SharedPreferences) f.get(null)).edit().clear().commit();
    }

    @After
    public void systemClock() {
        // Tests pin Joda-Time's clock, and restoring the system clock keeps a pinned time from
        // leaking into later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** The feed, hosted as no screen of the app hosts it, once its prayer card is shown. */
    private static Activity feed() {
        // setup() drives the bare activity through create, start and resume, so the fragment can
        // attach to a live view tree.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow adds the fragment synchronously, so its views exist before the wait below
        // begins.
        host.getFragmentManager().beginTransaction()
                .add(android.R.id.content, FeedFragment.Companion.newInstance(RecycleFeedAdapter.ALL_FEED)).commitNow();
        // The card appears only after the feed has loaded, so each poll runs a layout pass before
        // looking for the countdown view.
        waitFor("the prayer card", () -> {
            layout(host);
            return host.findViewById(R.id.text_countdown) != null;
        });
        return host;
    }

    /** The prayer card's click opens the prayer times. */
    private static DetailTimePrayerActivity openPrayerTimes() {
        Activity host = feed();
        host.findViewById(R.id.layout_background).performClick();
        DetailTimePrayerActivity detail = next(host, DetailTimePrayerActivity.class);
        layout(detail);
        return detail;
    }

    private static String[] shownTimes(Activity a) {
        // A layout pass first makes sure the text views hold the latest computed times before they
        // are read.
        layout(a);
        String[] out = new String[TIMES.length];
        for (int i = 0; i < TIMES.length; i++) out[i] = textOf(a, TIMES[i]);
        return out;
    }

    /** Today's six times at the place, by the method and madhab, as the clock of the zone shows them. */
    private static String[] expected(double lat, double lng, CalculationMethod method, Madhab madhab, String zone) {
        // The madhab is set on the method's parameters before computing, and in the Adhan library
        // it changes only Asr.
        CalculationParameters p = method.getParameters();
        p.madhab = madhab;
        PrayerTimes t = new PrayerTimes(new Coordinates(lat, lng), DateComponents.from(new Date()), p);
        // HH:mm gives a two-digit 24-hour clock, the form shown on screen and the form minutes
        // expects.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm");
        f.setTimeZone(TimeZone.getTimeZone(zone));
        Date[] all = {t.fajr, t.sunrise, t.dhuhr, t.asr, t.maghrib, t.isha};
        String[] out = new String[all.length];
        for (int i = 0; i < all.length; i++) out[i] = f.format(all[i]);
        return out;
    }

    private static int minutes(String hhmm) {
        // Only the fixed HH:mm layout is parsed. For example, 04:11 becomes 4×60+11 = 251 and
        // 19:06 becomes 1146.
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    /** The settings row's location dialog: "Search location" opens the place picker, which answers. */
    private static Intent searchLocation(DetailTimePrayerActivity detail, int resultCode, Intent result) {
        tap(detail, R.id.location_background_layout);
        // The location row opens a dialog, and its select button starts the place picker for a
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_select_location).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(detail).getNextStartedActivityForResult();
        // Checking the request code makes sure the result handed back answers the request the
        // screen actually made.
        assertEquals(90, picker.requestCode);
        shadowOf(detail).receiveResult(picker.intent, resultCode, result);
        // Draining the main looper lets the screen apply the result before the caller reads
        // anything.
        idle();
        return picker.intent;
    }

    private static void pickPlace(DetailTimePrayerActivity detail, String name, double lat, double lng) {
        Intent picker = searchLocation(detail, Activity.RESULT_OK, new Intent()
                .putExtra(PlaceAutocomplete.EXTRA_PLACE_ID, "place-" + name).putExtra(PlaceAutocomplete.EXTRA_PLACE_NAME, name)
                .putExtra(PlaceAutocomplete.EXTRA_PLACE_LAT, lat).putExtra(PlaceAutocomplete.EXTRA_PLACE_LNG, lng));
        assertEquals(PlaceAutocomplete.ACTION, picker.getAction());
        // The zone lookup for the place finishes asynchronously, so the helper waits until the
        // zone has moved off the default Asia/Tokyo. A place in that same zone would never end the
        // wait, so callers must pick places elsewhere.
        waitFor("the place's time zone", () -> !TimePrayerUtils.INSTANCE.getTimeZoneId().equals("Asia/Tokyo"));
    }

    /** Chooses an entry of the method or madhab list the row opens. */
    private static void choose(DetailTimePrayerActivity detail, int row, String entry) {
        tap(detail, row);
        android.widget.ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The list is scanned for the entry's exact text and the first match is clicked. An
        // AssertionError is thrown when no entry matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(entry)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }


    @Test
    public void prayerCardOpensTheDaysTimesAndAPickedPlaceBringsItsOwnTimesAndZone() {
        DetailTimePrayerActivity detail = openPrayerTimes();
        // no place chosen yet: the selected country (Japan) by the default method and madhab
        assertEquals("Japan", textOf(detail.findViewById(R.id.location_background_layout), R.id.text_location));
        assertEquals("Egyptian General Authority of Survey", textOf(detail, R.id.text_method));
        // With no place chosen, the shown times match these coordinates under the Egyptian method
        // and the Shafi madhab, formatted in the Tokyo zone.
        assertArrayEquals(expected(35.680411, 139.766662, CalculationMethod.EGYPTIAN, Madhab.SHAFI, "Asia/Tokyo"), shownTimes(detail));

        pickPlace(detail, "Kuala Lumpur", 3.1390, 101.6869);
        assertEquals("Asia/Kuala_Lumpur", TimePrayerUtils.INSTANCE.getTimeZoneId());
        assertEquals("Kuala Lumpur", TimePrayerUtils.INSTANCE.getTimePrayerLocationName());
        assertArrayEquals(expected(3.1390, 101.6869, CalculationMethod.EGYPTIAN, Madhab.SHAFI, "Asia/Kuala_Lumpur"), shownTimes(detail));
        // Besides the stored name, the picked place's name is also visible on the screen.
        assertTrue(shows(detail, "Kuala Lumpur"));
    }

    @Test
    public void methodAndMadhabChangeTheTimesByTheirRulesAndAreKept() {
        DetailTimePrayerActivity detail = openPrayerTimes();
        // far from the seeded countries: the time zone of Makkah's longitude, UTC+3
        pickPlace(detail, "Makkah", 21.4225, 39.8262);
        // Etc zone names invert the sign by the tz database convention, so Etc/GMT-3 is UTC+3.
        assertEquals("Etc/GMT-3", TimePrayerUtils.INSTANCE.getTimeZoneId());
        String[] egyptian = shownTimes(detail);

        // Umm al-Qura: Fajr at 18.5 degrees (later than Egypt's 19.5), Isha 90 minutes after Maghrib
        choose(detail, R.id.method_background_layout, "Umm al-Qura University, Makkah");
        String[] ummAlQura = shownTimes(detail);
        assertTrue(minutes(ummAlQura[0]) > minutes(egyptian[0]));
        // Umm al-Qura sets Isha a fixed 90 minutes after Maghrib. For example, Maghrib at 19:06
        // (1146) gives Isha at 20:36 (1236).
        assertEquals(minutes(ummAlQura[4]) + 90, minutes(ummAlQura[5]));
        // Asr depends on the shadow rule, not the twilight angles, so changing the method leaves
        // it unchanged.
        assertEquals(egyptian[3], ummAlQura[3]);

        // Hanafi: a later Asr (shadow twice the length), nothing else moves
        choose(detail, R.id.madhab_background_layout, "Hanafi (Later Asr Time)");
        String[] hanafi = shownTimes(detail);
        // Under Hanafi, Asr comes more than a quarter hour later, while Fajr and Maghrib stay the
        // same.
        assertTrue(minutes(hanafi[3]) > minutes(ummAlQura[3]) + 15);
        assertEquals(ummAlQura[4], hanafi[4]);
        assertEquals(ummAlQura[0], hanafi[0]);

        // kept: the screen opened again shows the same choices and times
        detail.finish();
        // A fresh instance of the screen reads the stored settings, which shows the choices were
        // saved and not only held by the first instance.
        DetailTimePrayerActivity again = start(DetailTimePrayerActivity.class);
        layout(again);
        assertEquals("Umm al-Qura University, Makkah", textOf(again, R.id.text_method));
        assertEquals("Hanafi (Later Asr Time)", textOf(again, R.id.text_madhab));
        assertArrayEquals(hanafi, shownTimes(again));
        // The times kept on screen also agree with an independent Adhan computation for the same
        // method, madhab and zone.
        assertArrayEquals(expected(21.4225, 39.8262, CalculationMethod.UMM_AL_QURA, Madhab.HANAFI, "Etc/GMT-3"), hanafi);
    }

    @Test
    public void timesOfAKnownPlaceAndDayFollowTheSavedMethod() {
        // Makkah, 21 June 2024, by the Umm al-Qura calendar: 04:11 05:39 12:22 15:41 19:06 20:36 (UTC+3)
        TimePrayerUtils.INSTANCE.saveTimePrayerMethod("Umm al-Qura University, Makkah");
        // The method is looked up from the saved name, and the madhab is applied afterwards from
        // its own saved setting.
        CalculationParameters p = TimePrayerUtils.INSTANCE.getTimePrayerMethod();
        p.madhab = TimePrayerUtils.INSTANCE.getTimePrayerMadhab();
        PrayerTimes t = new PrayerTimes(new Coordinates(21.4225, 39.8262), new DateComponents(2024, 6, 21), p);
        SimpleDateFormat f = new SimpleDateFormat("HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Riyadh"));
        String[] published = {"04:11", "05:39", "12:22", "15:41", "19:06", "20:36"};
        Date[] computed = {t.fajr, t.sunrise, t.dhuhr, t.asr, t.maghrib, t.isha};
        for (int i = 0; i < published.length; i++) {
            // Each published time is the failure message, and a difference of up to 2 minutes is
            // accepted. For example, 04:11 is 251, so a computed Fajr from 04:09 to 04:13 passes.
            assertEquals(published[i], minutes(published[i]), minutes(f.format(computed[i])), 2);
        }
        // a saved name that names no method falls back to the Egyptian angles
        TimePrayerUtils.INSTANCE.saveTimePrayerMethod("No such method");
        PrayerTimes egypt = new PrayerTimes(new Coordinates(21.4225, 39.8262), new DateComponents(2024, 6, 21),
                TimePrayerUtils.INSTANCE.getTimePrayerMethod());
        PrayerTimes expected = new PrayerTimes(new Coordinates(21.4225, 39.8262), new DateComponents(2024, 6, 21),
                CalculationMethod.EGYPTIAN.getParameters());
        // Fajr and Isha depend on the twilight angles, so matching them shows that the unknown
        // name yielded the Egyptian angles.
        assertEquals(expected.fajr, egypt.fajr);
        assertEquals(expected.isha, egypt.isha);
        assertEquals(1, TimePrayerUtils.INSTANCE.getTimePrayerMethodIndex());
    }

    @Test
    public void aPickerErrorShowsItsStatusAndACancelChangesNothing() {
        DetailTimePrayerActivity detail = openPrayerTimes();
        String[] before = shownTimes(detail);
        // An error result carries a status code and message, and the screen shows that message in
        // a toast.
        searchLocation(detail, PlaceAutocomplete.RESULT_ERROR, new Intent()
                .putExtra(PlaceAutocomplete.EXTRA_STATUS_CODE, 13).putExtra(PlaceAutocomplete.EXTRA_STATUS_MESSAGE, "Places unavailable"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Places unavailable"));
        searchLocation(detail, Activity.RESULT_CANCELED, null);
        // Neither the error nor the cancel stored a place: the name stays empty, the zone stays at
        // its default and the times are unchanged.
        assertEquals("", TimePrayerUtils.INSTANCE.getTimePrayerLocationName());
        assertEquals("Asia/Tokyo", TimePrayerUtils.INSTANCE.getTimeZoneId());
        assertArrayEquals(before, shownTimes(detail));
    }

    /** At dawn (between Fajr and sunrise) the card counts down to sunrise. */
    @Test
    public void atDawnTheCardCountsDownToSunrise() {
        // A place on the equator where the sun's time is now about 05:20, in a device zone of its day
        long now = System.currentTimeMillis();
        // Local sun time is roughly UTC plus lng/15 hours, so lng = (5.33 − UTC hours) × 15 puts
        // the sun at about 05:20. Adding 540 keeps the dividend positive for Java's %, and the
        // −180 maps the result into the range −180 to 180. For example, at 12:00 UTC: (5.33−12)×15
        // = −100.05, plus 540 is 439.95, mod 360 is 79.95, minus 180 is −100.05.
        double lng = ((5.33 - (now % 86_400_000L) / 3_600_000.0) * 15 + 540) % 360 - 180;
        TimeZone device = TimeZone.getDefault();
        // The device zone becomes the whole-hour GMT offset nearest that longitude. For example,
        // −100.05/15 ≈ −6.67 rounds to −7, giving GMT-7.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.round(lng / 15))));
        try {
            TimePrayerUtils.INSTANCE.saveTimePrayerLocationName("Dawn");
            // The coordinate is stored as a latitude,longitude string, here on the equator.
            TimePrayerUtils.INSTANCE.saveTimePrayerLocationCoordinate("0.0," + lng);
            Activity feed = feed();
            assertEquals("Fajr", textOf(feed, R.id.text_current_prayer));
            assertEquals("Sunrise", textOf(feed, R.id.text_next_prayer));
            // Index 1 of the expected times is sunrise, the next prayer the card counts down to.
            assertEquals(expected(0, lng, CalculationMethod.EGYPTIAN, Madhab.SHAFI, "Asia/Tokyo")[1], textOf(feed, R.id.text_next_time_prayer));
        } finally {
            // The JVM default zone is global, so restoring it in finally keeps later tests on the
            // device zone even when an assertion fails.
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void useCurrentLocationWithTheGpsOffAsksToTurnItOn() {
        // Location permissions are granted so the current-location request goes as far as the
        // provider check.
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the GPS provider off, the screen asks to turn it on instead of reading a position.
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        DetailTimePrayerActivity detail = openPrayerTimes();
        tap(detail, R.id.location_background_layout);
        tap(ShadowDialog.getLatestDialog(), R.id.button_get_current_location);
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gps.isShowing());
        press(gps, android.content.DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the system location settings.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(detail).getAction());
        // No coordinate was stored, because no position was read.
        assertNull(TimePrayerUtils.INSTANCE.getTimePrayerLocationCoordinate());
    }


    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
    }

    /** The alarm of the given action (and prayer), or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action, String prayer) {
        // The first scheduled alarm whose saved intent has the action is returned. A null prayer
        // matches any prayer name, which is how the single daily scheduling alarm is found.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction()) && (prayer == null
                    || prayer.equals(i.getStringExtra(PrayerTimeReminderBroadcastReceiver.PRAYER_NAME_KEY)))) return a;
        }
        return null;
    }

    private ShadowAlarmManager.ScheduledAlarm reminder(String prayer) {
        return alarm(PrayerTimeReminderBroadcastReceiver.ACTION_REMIND, prayer);
    }

    /** The alarm goes off: its broadcast reaches the receiver the manifest names. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // Exactly one manifest receiver must handle the alarm's intent. The receiver is then
        // called directly with that intent instead of through a real broadcast.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());
        new PrayerTimeReminderBroadcastReceiver().onReceive(app, intent);
        // Idling lets any work posted by the receiver, such as a notification, finish before it is
        // checked.
        idle();
    }

    private DetailTimePrayerActivity prayerTimesInKualaLumpur(DateTime now) {
        // The clock is pinned before the screen opens, so the reminders set when a place is picked
        // are reckoned from that instant.
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        DetailTimePrayerActivity detail = openPrayerTimes();
        pickPlace(detail, "Kuala Lumpur", 3.1390, 101.6869);
        return detail;
    }

    @Test
    public void remindersAreSetForTheDayPostTheirPrayerAndOpenTheApp() {
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        // At one minute past midnight every prayer of the day is still ahead, so all six reminders
        // should be set.
        prayerTimesInKualaLumpur(today.plusMinutes(1));

        // Times are formatted in the device zone, which is how the reminder intents carry them.
        String[] kl = expected(3.1390, 101.6869, CalculationMethod.EGYPTIAN, Madhab.SHAFI, TimeZone.getDefault().getID());
        ShadowAlarmManager.ScheduledAlarm fajr = reminder("Fajr");
        assertEquals(kl[0], shadowOf(fajr.operation).getSavedIntent().getStringExtra(PrayerTimeReminderBroadcastReceiver.PRAYER_TIME_KEY));
        for (String p : new String[]{"Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"}) assertNotNull(p, reminder(p));
        // The daily scheduling alarm is set for one second past the next midnight.
        assertEquals(today.plusDays(1).plusSeconds(1).getMillis(),
                alarm(PrayerTimeReminderBroadcastReceiver.ACTION_SCHEDULE, null).triggerAtTime);

        fire(fajr);
        // The fired reminder posts one notification naming the prayer, its time and the place.
        Notification n = posted().get(0);
        assertEquals("Fajr at " + kl[0] + " in Kuala Lumpur", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the notification opens Home.
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
    }

    @Test
    public void aSwitchedOffPrayerStaysSilentAndTheDailyAlarmSetsOnlyPrayersToCome() {
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        DetailTimePrayerActivity detail = prayerTimesInKualaLumpur(today.plusMinutes(1));

        // The row's alarm control toggles the prayer's reminder switch, so a second click turns it
        // back on.
        detail.findViewById(R.id.alarm_dhuhr_prayer_time).performClick();
        assertFalse(TimePrayerUtils.INSTANCE.getTimePrayerAlarmSwitch("Dhuhr"));
        // With the switch off, the fired reminder posts nothing, although its alarm is still
        // scheduled.
        fire(reminder("Dhuhr"));
        assertEquals(0, posted().size());
        detail.findViewById(R.id.alarm_dhuhr_prayer_time).performClick();
        fire(reminder("Dhuhr"));
        assertEquals(1, posted().size());

        // just after midnight the daily alarm sets the new day's reminders and itself for the next
        ShadowAlarmManager.ScheduledAlarm daily = alarm(PrayerTimeReminderBroadcastReceiver.ACTION_SCHEDULE, null);
        long fajrToday = reminder("Fajr").triggerAtTime;
        // The pinned time moves to just after the next midnight, when the daily alarm would go
        // off.
        DateTimeUtils.setCurrentMillisFixed(today.plusDays(1).plusSeconds(1).getMillis());
        fire(daily);
        // The new day's Fajr reminder is exactly one AlarmManager day after the previous one.
        assertEquals(fajrToday + AlarmManager.INTERVAL_DAY, reminder("Fajr").triggerAtTime);
        assertEquals(today.plusDays(2).plusSeconds(1).getMillis(),
                alarm(PrayerTimeReminderBroadcastReceiver.ACTION_SCHEDULE, null).triggerAtTime);

        // late in the day every prayer has passed: only the daily alarm is set
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(shadowOf(alarmManager()).getScheduledAlarms())) {
            alarmManager().cancel(a.operation);
        }
        // At 23:59 every prayer of that day has passed.
        DateTimeUtils.setCurrentMillisFixed(today.plusDays(1).plusHours(23).plusMinutes(59).getMillis());
        fire(daily);
        // The daily alarm sets no reminder for prayers already past and reschedules only itself.
        assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
        assertNotNull(alarm(PrayerTimeReminderBroadcastReceiver.ACTION_SCHEDULE, null));
    }
}
