/*
 * Computes the day's prayer times with the adhan library and shows them as one full-width Epoxy
 * row, with an alarm toggle for each time. The constructor picks coordinates and a display time
 * zone: the saved location with the saved zone, or else the selected country's location with that
 * country's zone. It then computes the six times, formats them as HH:mm strings and records the
 * current prayer. bind copies the holder's views into fields, writes the strings and applies the
 * highlight. updateLocation, updateMethod and updateMadhab recompute from the shared coordinates
 * and formatter and restyle through those fields, so bind must have run before any of them. Alarm
 * toggles are saved per prayer name through TimePrayerUtils.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.Prayer;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.renronix.R;
import com.renronix.utils.LocationUtils;
import com.renronix.utils.TimePrayerUtils;
import com.renronix.utils.TimeZoneUtils;
import com.renronix.utils.UserSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Epoxy model typed on the nested PrayerTimeViewHolder; times, highlight state and alarm flags
 * live on the model, while the holder only caches views.
 */
public class DetailsPrayerTimeViewModel extends EpoxyModelWithHolder<DetailsPrayerTimeViewModel.PrayerTimeViewHolder> {

    /**
     * mPrayerCoordinates holds the coordinates that updateMethod and updateMadhab recalculate with.
     * locationCoordinate keeps the value read in the constructor (or the place of updateLocation),
     * and null there means the country fallback, which also decides the time zone.
     */
    private Coordinates mPrayerCoordinates, locationCoordinate;
    /**
     * Set by every computation from PrayerTimes.currentPrayer(); highlightCurrentPrayer reads it
     * to choose which row to mark.
     */
    private Prayer currentPrayer;
    /**
     * These row containers, and the label and time views below, are copies of the holder's views
     * made in bind; until bind runs they are null, and highlightCurrentPrayer cannot work.
     */
    private LinearLayout backgroundFajr, backgroundDhuhr, backgroundMaghrib, backgroundSunrise, backgroundAsar, backgroundIsha;
    private TextView textviewFajr, textviewSunrise, textviewDhuhr, textviewAsar, textviewMaghrib, textviewIsha;
    /**
     * HH:mm strings from the last computation; bind writes them into the time views.
     */
    private String fajrTime, sunriseTime, zohorTime, asarTime, maghribTime, ishaTime;
    private TextView textviewTimeFajr, textviewTimeDhuhr, textviewTimeAsar, textviewTimeIsha, textviewTimeMaghrib, textviewTimeSunrise;
    /**
     * One formatter shared by every computation, and each path sets its time zone just before
     * formatting, so the same instant reads differently per zone: 22:15 UTC reads 01:15 in a UTC+3
     * zone. HH gives hours from 00 to 23.
     */
    private SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("HH:mm");
    /**
     * Alarm state for each prayer, loaded in the constructor and flipped and saved by the bell
     * buttons; true shows the active bell icon.
     */
    private boolean alarmButtonTimeFajrClicked;
    private boolean alarmButtonTimeDhuhrClicked;
    private boolean alarmButtonTimeAsarClicked;
    private boolean alarmButtonTimeIshaClicked;
    private boolean alarmButtonTimeMaghribClicked;
    private boolean alarmButtonTimeSunriseClicked;

    /**
     * Reads the six alarm switches under the same keys the bell buttons save under, then computes
     * and formats the times once, so bind has strings ready on first display.
     */
    public DetailsPrayerTimeViewModel(Activity activity) {
        this.alarmButtonTimeFajrClicked = TimePrayerUtils.INSTANCE.getTimePrayerAlarmSwitch("Fajr");
        this.alarmButtonTimeSunriseClicked = TimePrayerUtils.INSTANCE.getTimePrayerAlarmSwitch("Sunrise");
        this.alarmButtonTimeDhuhrClicked = TimePrayerUtils.INSTANCE.getTimePrayerAlarmSwitch("Dhuhr");
        this.alarmButtonTimeAsarClicked = TimePrayerUtils.INSTANCE.getTimePrayerAlarmSwitch("Asr");
        this.alarmButtonTimeMaghribClicked = TimePrayerUtils.INSTANCE.getTimePrayerAlarmSwitch("Maghrib");
        this.alarmButtonTimeIshaClicked = TimePrayerUtils.INSTANCE.getTimePrayerAlarmSwitch("Isha");
        // A non-null saved coordinate is used with the saved time zone id; null sends the
        // constructor down the country branch.
        this.locationCoordinate = TimePrayerUtils.INSTANCE.getTimePrayerLocationCoordinate();

        // No saved location coordinate: fall back to the selected country
        if (locationCoordinate == null) {
            // Get the latitude and longitude of the selected country code
            Location countryLocation = LocationUtils.getCountryLocationByCountryCode(UserSettings.getSelectedCountryCode());
            // The selected country's location supplies the latitude and longitude for the
            // calculation.
            double latitude = countryLocation.getLatitude();
            double longitude = countryLocation.getLongitude();

            Coordinates coordinates = new Coordinates(latitude, longitude);
            DateComponents dateComponents  = DateComponents.from(new Date());
            CalculationParameters parameters = TimePrayerUtils.INSTANCE.getTimePrayerMethod(); // get the value of the calculation parameter method
            // The madhab is set on the returned parameters before PrayerTimes is built, because it
            // changes the Asr time.
            parameters.madhab = TimePrayerUtils.INSTANCE.getTimePrayerMadhab(); // get the value of the calculation parameter madhab
            PrayerTimes prayerTimes = new PrayerTimes(coordinates, dateComponents, parameters);

            // Update mPrayerCoordinates
            mPrayerCoordinates = coordinates;

            // Format the prayer times in the selected country's time zone
            simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(TimeZoneUtils.getTimezoneId(UserSettings.getSelectedCountryCode())));
            // currentPrayer compares the present moment with the times just computed for today's
            // date.
            currentPrayer = prayerTimes.currentPrayer();
            fajrTime = simpleDateFormatTime.format(prayerTimes.fajr);
            sunriseTime = simpleDateFormatTime.format(prayerTimes.sunrise);
            zohorTime = simpleDateFormatTime.format(prayerTimes.dhuhr);
            asarTime = simpleDateFormatTime.format(prayerTimes.asr);
            maghribTime = simpleDateFormatTime.format(prayerTimes.maghrib);
            ishaTime = simpleDateFormatTime.format(prayerTimes.isha);
        } else {
            // Saved-coordinate branch: the same computation as above, but the times are formatted
            // in the saved time zone id instead of the country's.
            DateComponents dateComponents  = DateComponents.from(new Date());
            CalculationParameters parameters = TimePrayerUtils.INSTANCE.getTimePrayerMethod(); // get the value of the calculation parameter method
            parameters.madhab = TimePrayerUtils.INSTANCE.getTimePrayerMadhab(); // get the value of the calculation parameter madhab
            PrayerTimes prayerTimes = new PrayerTimes(locationCoordinate, dateComponents, parameters);

            // Update mPrayerCoordinates
            mPrayerCoordinates = locationCoordinate;

            // Format the prayer times in the saved time zone
            simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
            currentPrayer = prayerTimes.currentPrayer();
            fajrTime = simpleDateFormatTime.format(prayerTimes.fajr);
            sunriseTime = simpleDateFormatTime.format(prayerTimes.sunrise);
            zohorTime = simpleDateFormatTime.format(prayerTimes.dhuhr);
            asarTime = simpleDateFormatTime.format(prayerTimes.asr);
            maghribTime = simpleDateFormatTime.format(prayerTimes.maghrib);
            ishaTime = simpleDateFormatTime.format(prayerTimes.isha);
        }
    }

    /**
     * Returning the full span count makes this model fill a whole row of a grid; with 2 spans it
     * takes 2 of 2.
     */
    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    /**
     * The layout whose ids PrayerTimeViewHolder.bindView looks up.
     */
    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_details_prayer_time;
    }

    @Override
    protected PrayerTimeViewHolder createNewHolder() {
        return new PrayerTimeViewHolder();
    }

    /**
     * Stores the holder's views in fields so later update calls can restyle them without a rebind,
     * writes the stored strings, applies the highlight, then sets each bell icon from its flag and
     * attaches a toggle.
     */
    @Override
    public void bind(PrayerTimeViewHolder holder) {
        this.backgroundFajr = holder.fajrBackground;
        this.backgroundSunrise = holder.sunriseBackground;
        this.backgroundDhuhr = holder.dhuhrBackground;
        this.backgroundAsar = holder.asarBackground;
        this.backgroundMaghrib = holder.maghribBackground;
        this.backgroundIsha = holder.ishaBackground;
        this.textviewFajr = holder.fajrTextView;
        this.textviewSunrise = holder.sunriseTextView;
        this.textviewDhuhr = holder.dhuhrTextView;
        this.textviewAsar = holder.asarTextView;
        this.textviewMaghrib = holder.maghribTextView;
        this.textviewIsha = holder.ishaTextView;
        this.textviewTimeFajr = holder.fajrTimeTextView;
        this.textviewTimeSunrise = holder.sunriseTimeTextView;
        this.textviewTimeDhuhr = holder.dhuhrTimeTextView;
        this.textviewTimeAsar = holder.asarTimeTextView;
        this.textviewTimeMaghrib = holder.maghribTimeTextView;
        this.textviewTimeIsha = holder.ishaTimeTextView;
        // These strings come from whichever ran last, the constructor or one of the update
        // methods.
        holder.fajrTimeTextView.setText(fajrTime);
        holder.sunriseTimeTextView.setText(sunriseTime);
        holder.dhuhrTimeTextView.setText(zohorTime);
        holder.asarTimeTextView.setText(asarTime);
        holder.maghribTimeTextView.setText(maghribTime);
        holder.ishaTimeTextView.setText(ishaTime);

        // Must come after the field copies above, since it works only through those fields.
        highlightCurrentPrayer();

        /* Display and toggle the alarm buttons */
        holder.fajrTimeAlarmButton.setImageResource(alarmButtonTimeFajrClicked ? R.drawable.ic_notifications_active : R.drawable.ic_notifications_off);
        // Each toggle sets the icon for the new state, flips the flag, then saves it under the
        // prayer's key. For example, from off, one tap shows the active icon and saves Fajr as
        // true. setOnClickListener replaces any listener set by an earlier bind.
        holder.fajrTimeAlarmButton.setOnClickListener(v -> {
            if (!alarmButtonTimeFajrClicked) {
                holder.fajrTimeAlarmButton.setImageResource(R.drawable.ic_notifications_active);
            } else {
                holder.fajrTimeAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            }
            alarmButtonTimeFajrClicked = !alarmButtonTimeFajrClicked;
            TimePrayerUtils.INSTANCE.switchTimePrayerAlarm("Fajr", alarmButtonTimeFajrClicked);
        });
        holder.sunriseTimeAlarmButton.setImageResource(alarmButtonTimeSunriseClicked ? R.drawable.ic_notifications_active : R.drawable.ic_notifications_off);
        holder.sunriseTimeAlarmButton.setOnClickListener(v -> {
            if (!alarmButtonTimeSunriseClicked) {
                holder.sunriseTimeAlarmButton.setImageResource(R.drawable.ic_notifications_active);
            } else {
                holder.sunriseTimeAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            }
            alarmButtonTimeSunriseClicked = !alarmButtonTimeSunriseClicked;
            TimePrayerUtils.INSTANCE.switchTimePrayerAlarm("Sunrise", alarmButtonTimeSunriseClicked);
        });
        holder.dhuhrTimeAlarmButton.setImageResource(alarmButtonTimeDhuhrClicked ? R.drawable.ic_notifications_active : R.drawable.ic_notifications_off);
        holder.dhuhrTimeAlarmButton.setOnClickListener(v -> {
            if (!alarmButtonTimeDhuhrClicked) {
                holder.dhuhrTimeAlarmButton.setImageResource(R.drawable.ic_notifications_active);
            } else {
                holder.dhuhrTimeAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            }
            alarmButtonTimeDhuhrClicked = !alarmButtonTimeDhuhrClicked;
            TimePrayerUtils.INSTANCE.switchTimePrayerAlarm("Dhuhr", alarmButtonTimeDhuhrClicked);
        });
        // The asar views save under the key Asr, the same key the constructor reads.
        holder.asarTimeAlarmButton.setImageResource(alarmButtonTimeAsarClicked ? R.drawable.ic_notifications_active : R.drawable.ic_notifications_off);
        holder.asarTimeAlarmButton.setOnClickListener(v -> {
            if (!alarmButtonTimeAsarClicked) {
                holder.asarTimeAlarmButton.setImageResource(R.drawable.ic_notifications_active);
            } else {
                holder.asarTimeAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            }
            alarmButtonTimeAsarClicked = !alarmButtonTimeAsarClicked;
            TimePrayerUtils.INSTANCE.switchTimePrayerAlarm("Asr", alarmButtonTimeAsarClicked);
        });
        holder.maghribTimeAlarmButton.setImageResource(alarmButtonTimeMaghribClicked ? R.drawable.ic_notifications_active : R.drawable.ic_notifications_off);
        holder.maghribTimeAlarmButton.setOnClickListener(v -> {
            if (!alarmButtonTimeMaghribClicked) {
                holder.maghribTimeAlarmButton.setImageResource(R.drawable.ic_notifications_active);
            } else {
                holder.maghribTimeAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            }
            alarmButtonTimeMaghribClicked = !alarmButtonTimeMaghribClicked;
            TimePrayerUtils.INSTANCE.switchTimePrayerAlarm("Maghrib", alarmButtonTimeMaghribClicked);
        });
        // Same mapping as the other bells with the test inverted: a false flag shows the off icon.
        holder.ishaTimeAlarmButton.setImageResource(!alarmButtonTimeIshaClicked ? R.drawable.ic_notifications_off : R.drawable.ic_notifications_active);
        holder.ishaTimeAlarmButton.setOnClickListener(v -> {
            if (!alarmButtonTimeIshaClicked) {
                holder.ishaTimeAlarmButton.setImageResource(R.drawable.ic_notifications_active);
            } else {
                holder.ishaTimeAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            }
            alarmButtonTimeIshaClicked = !alarmButtonTimeIshaClicked;
            TimePrayerUtils.INSTANCE.switchTimePrayerAlarm("Isha", alarmButtonTimeIshaClicked);
        });
    }

    /**
     * Resets all six rows to the plain background and normal type, then marks at most one row with
     * the other background and bold label and time. The reset comes first because the same views
     * may show an earlier highlight from a previous computation or bind.
     */
    public void highlightCurrentPrayer() {
        this.backgroundFajr.setBackgroundResource(R.drawable.btn_notification_read);
        this.backgroundSunrise.setBackgroundResource(R.drawable.btn_notification_read);
        this.backgroundDhuhr.setBackgroundResource(R.drawable.btn_notification_read);
        this.backgroundAsar.setBackgroundResource(R.drawable.btn_notification_read);
        this.backgroundMaghrib.setBackgroundResource(R.drawable.btn_notification_read);
        this.backgroundIsha.setBackgroundResource(R.drawable.btn_notification_read);
        this.textviewFajr.setTypeface(null, Typeface.NORMAL);
        this.textviewSunrise.setTypeface(null, Typeface.NORMAL);
        this.textviewDhuhr.setTypeface(null, Typeface.NORMAL);
        this.textviewAsar.setTypeface(null, Typeface.NORMAL);
        this.textviewMaghrib.setTypeface(null, Typeface.NORMAL);
        this.textviewIsha.setTypeface(null, Typeface.NORMAL);
        this.textviewTimeFajr.setTypeface(null, Typeface.NORMAL);
        this.textviewTimeSunrise.setTypeface(null, Typeface.NORMAL);
        this.textviewTimeDhuhr.setTypeface(null, Typeface.NORMAL);
        this.textviewTimeAsar.setTypeface(null, Typeface.NORMAL);
        this.textviewTimeMaghrib.setTypeface(null, Typeface.NORMAL);
        this.textviewTimeIsha.setTypeface(null, Typeface.NORMAL);

        // The chain checks each Prayer value in day order, and the first match is the one styled.
        if (currentPrayer.equals(Prayer.FAJR)) {
            this.backgroundFajr.setBackgroundResource(R.drawable.btn_notification_unread);
            this.textviewFajr.setTypeface(null, Typeface.BOLD);
            this.textviewTimeFajr.setTypeface(null, Typeface.BOLD);
        } else if (currentPrayer.equals(Prayer.SUNRISE)) {
            this.backgroundSunrise.setBackgroundResource(R.drawable.btn_notification_unread);
            this.textviewSunrise.setTypeface(null, Typeface.BOLD);
            this.textviewTimeSunrise.setTypeface(null, Typeface.BOLD);
        } else if (currentPrayer.equals(Prayer.DHUHR)) {
            this.backgroundDhuhr.setBackgroundResource(R.drawable.btn_notification_unread);
            this.textviewDhuhr.setTypeface(null, Typeface.BOLD);
            this.textviewTimeDhuhr.setTypeface(null, Typeface.BOLD);
        } else if (currentPrayer.equals(Prayer.ASR)) {
            this.backgroundAsar.setBackgroundResource(R.drawable.btn_notification_unread);
            this.textviewAsar.setTypeface(null, Typeface.BOLD);
            this.textviewTimeAsar.setTypeface(null, Typeface.BOLD);
        }else if (currentPrayer.equals(Prayer.MAGHRIB)) {
            this.backgroundMaghrib.setBackgroundResource(R.drawable.btn_notification_unread);
            this.textviewMaghrib.setTypeface(null, Typeface.BOLD);
            this.textviewTimeMaghrib.setTypeface(null, Typeface.BOLD);
        }else if (currentPrayer.equals(Prayer.ISHA)) {
            this.backgroundIsha.setBackgroundResource(R.drawable.btn_notification_unread);
            this.textviewIsha.setTypeface(null, Typeface.BOLD);
            this.textviewTimeIsha.setTypeface(null, Typeface.BOLD);
        } else if (currentPrayer.equals(Prayer.NONE)) {
            // No current prayer: Isha is highlighted as well
            this.backgroundIsha.setBackgroundResource(R.drawable.btn_notification_unread);
            this.textviewIsha.setTypeface(null, Typeface.BOLD);
            this.textviewTimeIsha.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Looks up the row's views by id once, when Epoxy creates the holder; bind then reads these
     * fields.
     */
    static class PrayerTimeViewHolder extends EpoxyHolder {

        TextView fajrTimeTextView, sunriseTimeTextView, dhuhrTimeTextView, asarTimeTextView, maghribTimeTextView, ishaTimeTextView;
        TextView fajrTextView, sunriseTextView, dhuhrTextView, asarTextView, maghribTextView, ishaTextView;
        LinearLayout fajrBackground, sunriseBackground, dhuhrBackground, asarBackground, maghribBackground, ishaBackground;
        ImageView fajrTimeAlarmButton, sunriseTimeAlarmButton, dhuhrTimeAlarmButton, asarTimeAlarmButton, maghribTimeAlarmButton, ishaTimeAlarmButton;

        @Override
        protected void bindView(View itemView) {
            this.fajrTimeTextView = itemView.findViewById(R.id.text_fajr_prayer_time);
            this.sunriseTimeTextView = itemView.findViewById(R.id.text_sunrise_prayer_time);
            this.dhuhrTimeTextView = itemView.findViewById(R.id.text_dhuhr_prayer_time);
            this.asarTimeTextView = itemView.findViewById(R.id.text_asar_prayer_time);
            this.maghribTimeTextView = itemView.findViewById(R.id.text_maghrib_prayer_time);
            // Isha's time and alarm views use ids spelled isya, while its label and background use
            // isha.
            this.ishaTimeTextView = itemView.findViewById(R.id.text_isya_prayer_time);

            this.fajrTextView = itemView.findViewById(R.id.text_fajr);
            this.sunriseTextView = itemView.findViewById(R.id.text_sunrise);
            this.dhuhrTextView = itemView.findViewById(R.id.text_dhuhr);
            this.asarTextView = itemView.findViewById(R.id.text_asar);
            this.maghribTextView = itemView.findViewById(R.id.text_maghrib);
            this.ishaTextView = itemView.findViewById(R.id.text_isha);

            this.fajrBackground = itemView.findViewById(R.id.background_fajr);
            this.sunriseBackground = itemView.findViewById(R.id.background_sunrise);
            this.dhuhrBackground = itemView.findViewById(R.id.background_dhuhr);
            this.asarBackground = itemView.findViewById(R.id.background_asar);
            this.maghribBackground = itemView.findViewById(R.id.background_maghrib);
            this.ishaBackground = itemView.findViewById(R.id.background_isha);

            this.fajrTimeAlarmButton = itemView.findViewById(R.id.alarm_fajr_prayer_time);
            this.sunriseTimeAlarmButton = itemView.findViewById(R.id.alarm_sunrise_prayer_time);
            this.dhuhrTimeAlarmButton = itemView.findViewById(R.id.alarm_dhuhr_prayer_time);
            this.asarTimeAlarmButton = itemView.findViewById(R.id.alarm_asar_prayer_time);
            this.maghribTimeAlarmButton = itemView.findViewById(R.id.alarm_maghrib_prayer_time);
            this.ishaTimeAlarmButton = itemView.findViewById(R.id.alarm_isya_prayer_time);
        }
    }

    /**
     * If the user change the location we need to recalculate all prayer time
     * @param coordinates the coordinates that the user selected
     */
    public void updateLocation(Coordinates coordinates) {
        // Later updateMethod and updateMadhab calls recalculate with these coordinates, and in the
        // zone from getTimeZoneId, the zone this method formats in.
        mPrayerCoordinates = coordinates;
        locationCoordinate = coordinates;
        DateComponents dateComponents = DateComponents.from(new Date()); // get the current date
        CalculationParameters parameters = TimePrayerUtils.INSTANCE.getTimePrayerMethod(); // get the value of the calculation parameter method
        parameters.madhab = TimePrayerUtils.INSTANCE.getTimePrayerMadhab(); // get the value of the calculation parameter madhab
        // Both the method and the madhab come from the saved settings here.
        PrayerTimes prayerTimes = new PrayerTimes(mPrayerCoordinates, dateComponents, parameters);
        this.currentPrayer = prayerTimes.currentPrayer();
        this.simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
        this.fajrTime = simpleDateFormatTime.format(prayerTimes.fajr);
        this.sunriseTime = simpleDateFormatTime.format(prayerTimes.sunrise);
        this.zohorTime = simpleDateFormatTime.format(prayerTimes.dhuhr);
        this.asarTime = simpleDateFormatTime.format(prayerTimes.asr);
        this.maghribTime = simpleDateFormatTime.format(prayerTimes.maghrib);
        this.ishaTime = simpleDateFormatTime.format(prayerTimes.isha);
        // New strings reach the time views only on the next bind; this call changes the highlight
        // at once and needs bind to have run.
        highlightCurrentPrayer();
    }

    /**
     * If the user change the method (for prayer calculation method) we need to recalculate all prayer time
     * @param method the method that the user selected
     */
    public void updateMethod(CalculationParameters method) {
        // Works on the coordinates picked by the constructor or updateLocation.
        DateComponents dateComponents = DateComponents.from(new Date()); // get the current date
        // The passed parameters get the saved madhab written into them, so the caller's object is
        // changed.
        method.madhab = TimePrayerUtils.INSTANCE.getTimePrayerMadhab();
        PrayerTimes prayerTimes = new PrayerTimes(mPrayerCoordinates, dateComponents, method);
        this.currentPrayer = prayerTimes.currentPrayer();
        // A null locationCoordinate means the country fallback is still in use, so the country's
        // zone is chosen, as in the constructor.
        if (this.locationCoordinate == null) {
            String timeZoneId = TimeZoneUtils.getTimezoneId(UserSettings.getSelectedCountryCode());
            this.simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        } else {
            this.simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
        }
        this.fajrTime = simpleDateFormatTime.format(prayerTimes.fajr);
        this.sunriseTime = simpleDateFormatTime.format(prayerTimes.sunrise);
        this.zohorTime = simpleDateFormatTime.format(prayerTimes.dhuhr);
        this.asarTime = simpleDateFormatTime.format(prayerTimes.asr);
        this.maghribTime = simpleDateFormatTime.format(prayerTimes.maghrib);
        this.ishaTime = simpleDateFormatTime.format(prayerTimes.isha);
        // As in updateLocation, only the highlight updates now; the strings appear on the next
        // bind.
        highlightCurrentPrayer();
    }

    /**
     * If the user change the madhab we need to recalculate all prayer time
     * @param madhab madhab that the user selected
     */
    public void updateMadhab(Madhab madhab) {
        DateComponents dateComponents = DateComponents.from(new Date()); // get the current date
        // The saved method supplies the parameters, and the given madhab replaces the saved one
        // for this computation only.
        CalculationParameters parameters = TimePrayerUtils.INSTANCE.getTimePrayerMethod();
        parameters.madhab = madhab;
        PrayerTimes prayerTimes = new PrayerTimes(mPrayerCoordinates, dateComponents, parameters);
        this.currentPrayer = prayerTimes.currentPrayer();
        if (this.locationCoordinate == null) {
            String timeZoneId = TimeZoneUtils.getTimezoneId(UserSettings.getSelectedCountryCode());
            this.simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        } else {
            this.simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
        }
        this.fajrTime = simpleDateFormatTime.format(prayerTimes.fajr);
        this.sunriseTime = simpleDateFormatTime.format(prayerTimes.sunrise);
        this.zohorTime = simpleDateFormatTime.format(prayerTimes.dhuhr);
        this.asarTime = simpleDateFormatTime.format(prayerTimes.asr);
        this.maghribTime = simpleDateFormatTime.format(prayerTimes.maghrib);
        this.ishaTime = simpleDateFormatTime.format(prayerTimes.isha);
        highlightCurrentPrayer();
    }
}
