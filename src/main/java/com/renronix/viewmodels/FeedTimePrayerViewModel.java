/*
 * Shows a full-width feed card with the current and next prayer, their times, a place name and a
 * live countdown to the next prayer, with a background chosen by the current prayer. Times come
 * from adhan PrayerTimes for today and tomorrow, at either a stored coordinate or the selected
 * country's location. They are kept as formatted strings that bind and countdown parse back. bind
 * captures the holder's views into fields, starts the countdown and, unless a client is connected
 * or connecting, connects a GoogleApiClient. On connection, a clickable card with no stored
 * coordinate takes the device location, stores it, recomputes and redraws, then fetches that
 * location's time zone to recompute again.
 */
package com.renronix.viewmodels;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.Prayer;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.renronix.R;
import com.renronix.networking.CommonAPI;
import com.renronix.screens.DetailTimePrayerActivity;
import com.renronix.utils.LocationUtils;
import com.renronix.utils.TimePrayerUtils;
import com.renronix.utils.TimeZoneUtils;
import com.renronix.utils.UserSettings;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class FeedTimePrayerViewModel extends EpoxyModelWithHolder<FeedTimePrayerViewModel.TimePrayerViewHolder> implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Carries prayer times between methods as full date-time strings: getNextTimePrayer and
     * getCurrentTimePrayer format into it, and bind and countdown parse back out. Its zone is set
     * to the stored prayer time zone so that format and parse agree.
     */
    private SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Turns a parsed Date into the HH:mm text on the card, in the same zone as
     * simpleDateFormatTime wherever both are set from the stored id.
     */
    private SimpleDateFormat timePrayerFormatTime = new SimpleDateFormat("HH:mm");
    /**
     * These view fields are copied from the holder in bind so that getPrayer and the countdown
     * timer can update the card after bind has returned.
     */
    private TextView mCountdownTextView;
    /**
     * Only one timer is kept: countdown cancels this one before creating the next.
     */
    private CountDownTimer countDownTimer;
    private TextView mLocationPrayerTextView;
    private TextView mNextPrayerTimeTextView;
    private TextView mCurrentPrayerTimeTextView;
    private TextView mNextPrayerTextView;
    private TextView mCurrentPrayerTextView;
    /**
     * Coordinates last passed to PrayerTimes by update or updateFeedTimePrayerLocation; the method
     * and madhab updaters reuse them.
     */
    private Coordinates mPrayerCoordinates;
    private String mCurrentLocation;
    /**
     * False makes taps do nothing and makes onConnected return without requesting location.
     */
    private boolean clickable;
    private PrayerTimes prayerTimesToday;
    private PrayerTimes prayerTimesTomorrow;
    private Prayer mCurrentPrayer;
    private Prayer mNextPrayerToday;
    /**
     * Milliseconds from now to the next prayer, computed in countdown; if parsing fails it keeps
     * its previous value.
     */
    private long interval;
    /**
     * Formatted with simpleDateFormatTime; null until a branch of getNextTimePrayer matches.
     */
    private String nextTimePrayer;
    private String currentTimePrayer;
    private LinearLayout mBackgroundLayout;
    /**
     * Stored coordinate read from TimePrayerUtils; null selects the country fallback in update and
     * changeBackgroundLayout and makes onConnected call getPrayer.
     */
    private Coordinates locationCoordinate;
    //for location
    private Activity mActivity;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Together with googleIsConnecting, this keeps bind from building and connecting a second
     * client each time the card is rebound. A failed connection clears only the connecting flag,
     * so a later bind tries again.
     */
    private boolean googleIsConnected = false;
    private boolean googleIsConnecting = false;
    /**
     * Set from the country location in update or from the device fix in getPrayer; the callback in
     * getLocationTimeZoneId reads them later.
     */
    private Double latitude;
    private Double longitude;
    private Location mLastLocation;

    /**
     * update runs here so that the prayer fields and time strings exist before the first bind
     * parses them.
     */
    public FeedTimePrayerViewModel(Activity mActivity, boolean clickable) {
        this.mActivity = mActivity;
        this.clickable = clickable;
        update();
    }

    /**
     * Recomputes today's and tomorrow's prayer times and the place name. With no stored coordinate
     * it uses the selected country's location and country name; otherwise it uses the stored
     * coordinate and saved name. Views are not touched; bind shows the results.
     */
    public void update() {
        locationCoordinate = TimePrayerUtils.INSTANCE.getTimePrayerLocationCoordinate();
        if (locationCoordinate == null) {
            Location location = LocationUtils.getCountryLocationByCountryCode(UserSettings.getSelectedCountryCode());
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            Coordinates coordinates = new Coordinates(latitude, longitude);
            DateComponents date = DateComponents.from(new Date());
            Calendar dateTomorrow = Calendar.getInstance();
            // Tomorrow is today's calendar date plus one day, so the second PrayerTimes supplies
            // the FAJR_TOMORROW time used in getNextTimePrayer.
            dateTomorrow.add(Calendar.DAY_OF_YEAR, 1);
            DateComponents dateComponentsTomorrow = DateComponents.from(dateTomorrow.getTime());
            CalculationParameters params = TimePrayerUtils.INSTANCE.getTimePrayerMethod();
            // The stored madhab is written onto the parameters returned by getTimePrayerMethod
            // before PrayerTimes uses them.
            params.madhab = TimePrayerUtils.INSTANCE.getTimePrayerMadhab();
            mPrayerCoordinates = coordinates;
            prayerTimesToday = new PrayerTimes(coordinates, date, params);
            prayerTimesTomorrow = new PrayerTimes(coordinates, dateComponentsTomorrow, params);
            mCurrentPrayer = prayerTimesToday.currentPrayer();
            mNextPrayerToday = prayerTimesToday.nextPrayer();
            // Zones must be set before the two calls below, because those calls format through
            // simpleDateFormatTime.
            simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
            timePrayerFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
            // getNextTimePrayer and getCurrentTimePrayer read mNextPrayerToday and mCurrentPrayer,
            // so they must follow the assignments above.
            getNextTimePrayer();
            getCurrentTimePrayer();
            mCurrentLocation = LocationUtils.getCountryNameByCode(mActivity, UserSettings.getSelectedCountryCode());
        } else {

            Coordinates coordinates = TimePrayerUtils.INSTANCE.getTimePrayerLocationCoordinate();
            DateComponents date = DateComponents.from(new Date());
            Calendar dateTomorrow = Calendar.getInstance();
            dateTomorrow.add(Calendar.DAY_OF_YEAR, 1);
            DateComponents dateComponentsTomorrow = DateComponents.from(dateTomorrow.getTime());
            CalculationParameters params = TimePrayerUtils.INSTANCE.getTimePrayerMethod();
            params.madhab = TimePrayerUtils.INSTANCE.getTimePrayerMadhab();
            mPrayerCoordinates = coordinates;
            prayerTimesToday = new PrayerTimes(coordinates, date, params);
            prayerTimesTomorrow = new PrayerTimes(coordinates, dateComponentsTomorrow, params);
            mCurrentPrayer = prayerTimesToday.currentPrayer();
            mNextPrayerToday = prayerTimesToday.nextPrayer();
            simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
            timePrayerFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
            getNextTimePrayer();
            getCurrentTimePrayer();
            mCurrentLocation = TimePrayerUtils.INSTANCE.getTimePrayerLocationName();
        }
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_feed_time_prayer;
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    @Override
    public void bind(TimePrayerViewHolder holder) {
        mCountdownTextView = holder.countdownText;
        mLocationPrayerTextView = holder.locationText;
        mNextPrayerTimeTextView = holder.nextPrayerTimeText;
        mNextPrayerTextView = holder.nextPrayerText;
        mCurrentPrayerTextView = holder.currentPrayerText;
        mCurrentPrayerTimeTextView = holder.currentPrayerTimeText;
        mBackgroundLayout = holder.backgroundLayout;
        holder.backgroundLayout.setEnabled(true);
        // The listener reads clickable at tap time, so a non-clickable card still gets a listener,
        // but it does nothing.
        holder.backgroundLayout.setOnClickListener(view -> {
            if (clickable) {
                UserSettings.setFinishState(false);
                DetailTimePrayerActivity.openActivity(mActivity);
            }
        });
        try {
            // Parsing and then reformatting with the HH:mm formatter in the same zone turns, for
            // example, a stored 13:05:00 into "13:05".
            Date nextTime = simpleDateFormatTime.parse(nextTimePrayer);
            Date currentTime = simpleDateFormatTime.parse(currentTimePrayer);
            String nextTimePrayerHoursAndMinutes = timePrayerFormatTime.format(nextTime);
            String currentTimePrayerHoursAndMinutes = timePrayerFormatTime.format(currentTime);
            holder.nextPrayerTimeText.setText(nextTimePrayerHoursAndMinutes);
            holder.currentPrayerTimeText.setText(currentTimePrayerHoursAndMinutes);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.locationText.setText(mCurrentLocation);
        holder.nextPrayerText.setText(mNextPrayerToday.type);
        holder.currentPrayerText.setText(mCurrentPrayer.type);
        countdown();
        changeBackgroundLayout();
        // Both flags are checked so the client is built and connected only when no connection is
        // pending or established.
        if (!googleIsConnected && !googleIsConnecting) {
            googleIsConnecting = true;
            buildGoogleApiClient();
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected TimePrayerViewHolder createNewHolder() {
        return new TimePrayerViewHolder();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        googleIsConnecting = false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        googleIsConnected = true;
        googleIsConnecting = false;
        if (!clickable) {
            return;
        } else {
            locationCoordinate = TimePrayerUtils.INSTANCE.getTimePrayerLocationCoordinate();
            if (locationCoordinate == null) {
                getPrayer();
            } else {
                LocationRequest mLocationRequest;
                // Asks for updates every 10 000 ms at balanced power; they arrive in
                // onLocationChanged.
                mLocationRequest = LocationRequest.create()
                        .setInterval(10 * 1000)
                        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                // Without fine location permission nothing is requested and the user location
                // setting is left as it was.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                    mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if (mLastLocation != null) {
                        UserSettings.setUserCurrentLocation(LocationUtils.getLocationString(mLastLocation));
                    } else {
                        UserSettings.setUserCurrentLocation("");
                    }
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Do nothing
    }

    /**
     * Replaces the country fallback with the device position. With permission and a last known
     * fix, it reverse-geocodes a place name, computes times and writes every text view. It then
     * stores the coordinate as "lat,lng" together with the name, so later update calls take the
     * stored branch. It writes to the captured views, so bind must have run first.
     */
    public void getPrayer() {
        if (locationCoordinate == null) {
            LocationRequest mLocationRequest;
            mLocationRequest = LocationRequest.create()
                    .setInterval(10 * 1000)
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLastLocation != null) {
                    latitude = mLastLocation.getLatitude();
                    longitude = mLastLocation.getLongitude();
                    Geocoder geocoder = new Geocoder(mActivity, Locale.getDefault());
                    String cityName = null;
                    String countryName = null;
                    List<Address> addresses;
                    try {
                        // Asks for at most one address; an empty result or an IOException leaves
                        // both names null.
                        addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        if (addresses == null || addresses.size() == 0) {
                            cityName = null;
                            countryName = null;
                        } else {
                            cityName = addresses.get(0).getLocality();
                            countryName = addresses.get(0).getCountryName();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Both parts are needed; a locality with no country name still falls back to
                    // the generic label.
                    if (cityName != null && countryName != null) {
                        mCurrentLocation = cityName + ", " + countryName;
                    } else {
                        mCurrentLocation = "Current Location";
                    }
                    Coordinates coordinates = new Coordinates(latitude, longitude);
                    DateComponents date = DateComponents.from(new Date());
                    Calendar dateTomorrow = Calendar.getInstance();
                    dateTomorrow.add(Calendar.DAY_OF_YEAR, 1);
                    DateComponents dateComponentsTomorrow = DateComponents.from(dateTomorrow.getTime());
                    CalculationParameters params = TimePrayerUtils.INSTANCE.getTimePrayerMethod();
                    params.madhab = TimePrayerUtils.INSTANCE.getTimePrayerMadhab();
                    prayerTimesToday = new PrayerTimes(coordinates, date, params);
                    prayerTimesTomorrow = new PrayerTimes(coordinates, dateComponentsTomorrow, params);
                    mCurrentPrayer = prayerTimesToday.currentPrayer();
                    mNextPrayerToday = prayerTimesToday.nextPrayer();
                    simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
                    timePrayerFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
                    getNextTimePrayer();
                    getCurrentTimePrayer();
                    mLocationPrayerTextView.setText(mCurrentLocation);
                    SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    SimpleDateFormat timePrayerFormatTime = new SimpleDateFormat("HH:mm");
                    Date nextTime;
                    try {
                        nextTime = simpleDateFormatTime.parse(nextTimePrayer);
                        Date currentTime = simpleDateFormatTime.parse(currentTimePrayer);
                        String nextTimePrayerHoursAndMinutes = timePrayerFormatTime.format(nextTime);
                        String currentTimePrayerHoursAndMinutes = timePrayerFormatTime.format(currentTime);
                        mNextPrayerTimeTextView.setText(nextTimePrayerHoursAndMinutes);
                        mCurrentPrayerTimeTextView.setText(currentTimePrayerHoursAndMinutes);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    mNextPrayerTextView.setText(mNextPrayerToday.type);
                    mCurrentPrayerTextView.setText(mCurrentPrayer.type);
                    // Reading the value back right after saving makes locationCoordinate non-null.
                    // changeBackgroundLayout and later method or madhab updates then take the
                    // stored branch.
                    TimePrayerUtils.INSTANCE.saveTimePrayerLocationCoordinate(latitude + "," + longitude);
                    locationCoordinate = TimePrayerUtils.INSTANCE.getTimePrayerLocationCoordinate();
                    TimePrayerUtils.INSTANCE.saveTimePrayerLocationName(mCurrentLocation);
                    // The zone lookup runs asynchronously; the countdown started below uses the
                    // current zone until a response replaces it.
                    getLocationTimeZoneId(latitude + "," + longitude);
                    countdown();
                    changeBackgroundLayout();
                    UserSettings.setUserCurrentLocation(LocationUtils.getLocationString(mLastLocation));
                } else {
                    // An empty string records that no fix was available.
                    UserSettings.setUserCurrentLocation("");
                }
            }
        }
    }

    /**
     * Before today's Fajr (Prayer.NONE) the night's Isha is current, as the detail screen shows it.
     * Prayer.FAJR_TOMORROW has no branch here, so currentTimePrayer keeps its previous value for
     * it.
     */
    public void getCurrentTimePrayer() {
        if (mCurrentPrayer.equals(Prayer.FAJR)) {
            currentTimePrayer = simpleDateFormatTime.format(prayerTimesToday.fajr);
        } else if (mCurrentPrayer.equals(Prayer.SUNRISE)) {
            currentTimePrayer = simpleDateFormatTime.format(prayerTimesToday.sunrise);
        } else if (mCurrentPrayer.equals(Prayer.DHUHR)) {
            currentTimePrayer = simpleDateFormatTime.format(prayerTimesToday.dhuhr);
        } else if (mCurrentPrayer.equals(Prayer.ASR)) {
            currentTimePrayer = simpleDateFormatTime.format(prayerTimesToday.asr);
        } else if (mCurrentPrayer.equals(Prayer.MAGHRIB)) {
            currentTimePrayer = simpleDateFormatTime.format(prayerTimesToday.maghrib);
        } else if (mCurrentPrayer.equals(Prayer.ISHA) || mCurrentPrayer.equals(Prayer.NONE)) {
            currentTimePrayer = simpleDateFormatTime.format(prayerTimesToday.isha);
        }
    }

    /**
     * Any Prayer without a branch here leaves nextTimePrayer unchanged from the last call, or null
     * on the first call.
     */
    public void getNextTimePrayer() {
        if (mNextPrayerToday.equals(Prayer.FAJR)) {
            nextTimePrayer = simpleDateFormatTime.format(prayerTimesToday.fajr);
        } else if (mNextPrayerToday.equals(Prayer.SUNRISE)) {
            nextTimePrayer = simpleDateFormatTime.format(prayerTimesToday.sunrise);
        } else if (mNextPrayerToday.equals(Prayer.DHUHR)) {
            nextTimePrayer = simpleDateFormatTime.format(prayerTimesToday.dhuhr);
        } else if (mNextPrayerToday.equals(Prayer.ASR)) {
            nextTimePrayer = simpleDateFormatTime.format(prayerTimesToday.asr);
        } else if (mNextPrayerToday.equals(Prayer.MAGHRIB)) {
            nextTimePrayer = simpleDateFormatTime.format(prayerTimesToday.maghrib);
        } else if (mNextPrayerToday.equals(Prayer.ISHA)) {
            nextTimePrayer = simpleDateFormatTime.format(prayerTimesToday.isha);
        } else if (mNextPrayerToday.equals(Prayer.FAJR_TOMORROW)) {
            nextTimePrayer = simpleDateFormatTime.format(prayerTimesTomorrow.fajr);
        }
    }

    /**
     * Starts a one-second CountDownTimer running from now until nextTimePrayer. The current time
     * is formatted and parsed with the same formatter, which drops milliseconds, so both ends are
     * whole seconds in one zone. Alarm times are saved and reminders rescheduled on every call.
     */
    public void countdown() {
        Calendar now = Calendar.getInstance();
        Date nextTime;
        Date currentTime;
        String currentTimeText = simpleDateFormatTime.format(now.getTime());
        try {
            nextTime = simpleDateFormatTime.parse(nextTimePrayer);
            currentTime = simpleDateFormatTime.parse(currentTimeText);
            // For example, now 11:15:20 and next prayer 12:30:00 gives 4 480 000 ms, shown first
            // as "- 01:14:40".
            interval = nextTime.getTime() - currentTime.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Cancelling first keeps repeated binds and time zone responses from leaving several
        // timers writing to the same view.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        TimePrayerUtils.INSTANCE.saveTimePrayerAlarmTime(prayerTimesToday);
        TimePrayerUtils.INSTANCE.reschedulePrayerTimeReminders(mActivity);
        countDownTimer = new CountDownTimer(interval, 1000) {
            public void onTick(long millisUntilFinished) {
                long millis = millisUntilFinished;
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
                // Hours are not wrapped at 24, so an interval over a day shows, for example,
                // 25:00:00.
                long hours = TimeUnit.MILLISECONDS.toHours(millis);
                String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                mCountdownTextView.setText("- " + time);
            }

            public void onFinish() {
                // When the interval runs out the text shows only "-"; nothing here moves on to the
                // following prayer.
                mCountdownTextView.setText("-");
            }
        };
        countDownTimer.start();
    }

    /**
     * Registers this model for connection callbacks, connection failures and the location services
     * API; bind calls connect right after this.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        if (mLastLocation != null) {
            UserSettings.setUserCurrentLocation(LocationUtils.getLocationString(mLastLocation));
        } else {
            UserSettings.setUserCurrentLocation("");
        }
    }

    /**
     * Asks CommonAPI for the time zone of "lat,lng". On status OK it stores the zone id, applies
     * it to both formatters, and recomputes times and the countdown at latitude and longitude.
     * mCurrentPrayer and mNextPrayerToday keep their earlier values and the text views are not
     * rewritten. A null response or any other status changes nothing, and errors are ignored.
     */
    private void getLocationTimeZoneId(String latLng) {
        CommonAPI.GetTimeZone getTimeZoneId = new CommonAPI.GetTimeZone(latLng, response -> {
            if (response == null) {
                return;
            }
            if (response.optString("status").equals("OK")) {
                String timeZoneId = response.optString("timeZoneId");
                TimePrayerUtils.INSTANCE.saveTimePrayerTimeZoneId(timeZoneId);
                simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(timeZoneId));
                timePrayerFormatTime.setTimeZone(TimeZone.getTimeZone(timeZoneId));
                Coordinates coordinates = new Coordinates(latitude, longitude);
                DateComponents date = DateComponents.from(new Date());
                Calendar dateTomorrow = Calendar.getInstance();
                dateTomorrow.add(Calendar.DAY_OF_YEAR, 1);
                DateComponents dateComponentsTomorrow = DateComponents.from(dateTomorrow.getTime());
                CalculationParameters params = TimePrayerUtils.INSTANCE.getTimePrayerMethod();
                params.madhab = TimePrayerUtils.INSTANCE.getTimePrayerMadhab();
                prayerTimesToday = new PrayerTimes(coordinates, date, params);
                prayerTimesTomorrow = new PrayerTimes(coordinates, dateComponentsTomorrow, params);
                getNextTimePrayer();
                getCurrentTimePrayer();
                countdown();
            }
        }, error -> {

        });
        getTimeZoneId.start();
    }

    /**
     * Picks the background from mCurrentPrayer: SUNRISE reuses the dhuhr image and NONE uses the
     * isha one. FAJR_TOMORROW has a branch only when a coordinate is stored; otherwise that value
     * leaves the background unchanged.
     */
    private void changeBackgroundLayout() {
        if (locationCoordinate == null) {
            if (mCurrentPrayer.equals(Prayer.FAJR)) {
                mBackgroundLayout.setBackgroundResource(R.drawable.bg_prayer_fajr);
            } else if (mCurrentPrayer.equals(Prayer.SUNRISE)) {
                mBackgroundLayout.setBackgroundResource(R.drawable.bg_prayer_dhuhr);
            } else if (mCurrentPrayer.equals(Prayer.DHUHR)) {
                mBackgroundLayout.setBackgroundResource(R.drawable.bg_prayer_dhuhr);
            } else if (mCurrentPrayer.equals(Prayer.ASR)) {
                mBackgroundLayout.setBackgroundResource(R.drawable.bg_prayer_asr);
            } else if (mCurrentPrayer.equals(Prayer.MAGHRIB)) {
                mBackgroundLayout.setBackgroundResource(R.drawable.bg_prayer_maghrib);
            } else if (mCurrentPrayer.equals(Prayer.ISHA) || mCurrentPrayer.equals(Prayer.NONE)) {
                mBackgroundLayout.setBackgroundResource(R.drawable.bg_prayer_isha);
            }
        } else {
            if (mCurrentPrayer.equals(Prayer.FAJR)) {
                mBackgroundLayout.setBackgroundResource(R.drawable.bg_prayer_fajr);
            } else if (mCurrentPrayer.equals(Prayer.SUNRISE)) {
                mBackgroundLayout.setBackgroundResource(R.drawable.bg_prayer_dhuhr);
            } else if (mCurrentPrayer.equals(Prayer.DHUHR)) {
                mBackgroundLayout.setBackgroundResource(R.drawable.bg_prayer_dhuhr);
            } else if (mCurrentPrayer.equals(Prayer.ASR)) {
                mBackgroundLayout.setBackgroundResource(R.drawable.bg_prayer_asr);
            } else if (mCurrentPrayer.equals(Prayer.MAGHRIB)) {
                mBackgroundLayout.setBackgroundResource(R.drawable.bg_prayer_maghrib);
            } else if (mCurrentPrayer.equals(Prayer.ISHA) || mCurrentPrayer.equals(Prayer.NONE)) {
                mBackgroundLayout.setBackgroundResource(R.drawable.bg_prayer_isha);
            } else if (mCurrentPrayer.equals(Prayer.FAJR_TOMORROW)) {
                mBackgroundLayout.setBackgroundResource(R.drawable.bg_prayer_isha);
            }
        }
    }

    /**
     * Recomputes for new coordinates with the stored method, madhab and zone, and sets the
     * background. The text views and countdown take the new values when bind runs again. The place
     * name is read from the saved name, so that name must be saved before this call.
     */
    public void updateFeedTimePrayerLocation(Coordinates coordinates) {
        mPrayerCoordinates = coordinates;
        DateComponents date = DateComponents.from(new Date());
        Calendar dateTomorrow = Calendar.getInstance();
        dateTomorrow.add(Calendar.DAY_OF_YEAR, 1);
        DateComponents dateComponentsTomorrow = DateComponents.from(dateTomorrow.getTime());
        CalculationParameters params = TimePrayerUtils.INSTANCE.getTimePrayerMethod();
        params.madhab = TimePrayerUtils.INSTANCE.getTimePrayerMadhab();
        prayerTimesToday = new PrayerTimes(coordinates, date, params);
        prayerTimesTomorrow = new PrayerTimes(coordinates, dateComponentsTomorrow, params);
        mCurrentPrayer = prayerTimesToday.currentPrayer();
        mNextPrayerToday = prayerTimesToday.nextPrayer();
        simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
        timePrayerFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
        getNextTimePrayer();
        getCurrentTimePrayer();
        changeBackgroundLayout();
        mCurrentLocation = TimePrayerUtils.INSTANCE.getTimePrayerLocationName();
    }

    /**
     * mPrayerCoordinates is set only by update and updateFeedTimePrayerLocation, so times are computed
     * for the coordinates from the last of those calls.
     */
    public void updateFeedTimePrayerMethod(CalculationParameters calculationParameters) {
        DateComponents date = DateComponents.from(new Date());
        Calendar dateTomorrow = Calendar.getInstance();
        dateTomorrow.add(Calendar.DAY_OF_YEAR, 1);
        DateComponents dateComponentsTomorrow = DateComponents.from(dateTomorrow.getTime());
        // The passed parameters are changed in place: the stored madhab overwrites whatever madhab
        // they carried.
        calculationParameters.madhab = TimePrayerUtils.INSTANCE.getTimePrayerMadhab();
        prayerTimesToday = new PrayerTimes(mPrayerCoordinates, date, calculationParameters);
        prayerTimesTomorrow = new PrayerTimes(mPrayerCoordinates, dateComponentsTomorrow, calculationParameters);
        mCurrentPrayer = prayerTimesToday.currentPrayer();
        mNextPrayerToday = prayerTimesToday.nextPrayer();
        // Without a stored coordinate, the date-time formatter behind the countdown and the stored
        // strings takes the zone of the selected country code.
        if (locationCoordinate == null) {
            String timeZoneId = TimeZoneUtils.getTimezoneId(UserSettings.getSelectedCountryCode());
            simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            timePrayerFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
        } else {
            simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
            timePrayerFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
        }
        getNextTimePrayer();
        getCurrentTimePrayer();
        changeBackgroundLayout();
    }

    /**
     * Works like updateFeedTimePrayerMethod, but keeps the stored calculation method and applies
     * the given madhab instead of the stored one.
     */
    public void updateFeedTimePrayerMadhab(Madhab madhab) {
        DateComponents date = DateComponents.from(new Date());
        Calendar dateTomorrow = Calendar.getInstance();
        dateTomorrow.add(Calendar.DAY_OF_YEAR, 1);
        DateComponents dateComponentsTomorrow = DateComponents.from(dateTomorrow.getTime());
        CalculationParameters calculationParameters = TimePrayerUtils.INSTANCE.getTimePrayerMethod();
        calculationParameters.madhab = madhab;
        prayerTimesToday = new PrayerTimes(mPrayerCoordinates, date, calculationParameters);
        prayerTimesTomorrow = new PrayerTimes(mPrayerCoordinates, dateComponentsTomorrow, calculationParameters);
        mCurrentPrayer = prayerTimesToday.currentPrayer();
        mNextPrayerToday = prayerTimesToday.nextPrayer();
        if (locationCoordinate == null) {
            String timeZoneId = TimeZoneUtils.getTimezoneId(UserSettings.getSelectedCountryCode());
            simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            timePrayerFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
        } else {
            simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
            timePrayerFormatTime.setTimeZone(TimeZone.getTimeZone(TimePrayerUtils.INSTANCE.getTimeZoneId()));
        }
        getNextTimePrayer();
        getCurrentTimePrayer();
        changeBackgroundLayout();
    }

    /**
     * Holds the card's views, looked up once per inflated item in bindView; bind copies them into
     * the model's fields.
     */
    static class TimePrayerViewHolder extends EpoxyHolder {
        TextView countdownText;
        LinearLayout backgroundLayout;
        TextView nextPrayerTimeText;
        TextView locationText;
        TextView nextPrayerText;
        TextView currentPrayerText;
        TextView currentPrayerTimeText;

        @Override
        protected void bindView(View itemView) {
            backgroundLayout = (LinearLayout) itemView.findViewById(R.id.layout_background);
            nextPrayerTimeText = (TextView) itemView.findViewById(R.id.text_next_time_prayer);
            locationText = (TextView) itemView.findViewById(R.id.text_location);
            nextPrayerText = (TextView) itemView.findViewById(R.id.text_next_prayer);
            countdownText = (TextView) itemView.findViewById(R.id.text_countdown);
            currentPrayerText = (TextView) itemView.findViewById(R.id.text_current_prayer);
            currentPrayerTimeText = (TextView) itemView.findViewById(R.id.text_current_prayer_time);
        }
    }
}
