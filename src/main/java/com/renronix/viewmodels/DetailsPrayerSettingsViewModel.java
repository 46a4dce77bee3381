/*
 * An Epoxy model for the card that shows the prayer-time location, calculation method and madhab,
 * where tapping a row opens a dialog to change it. bind stores the holder's three text views in
 * fields, and later code writes to those fields: dialog handlers, location lookups, network
 * callbacks and the public update methods. So bind must run before any of them. A GoogleApiClient
 * built on the first bind feeds the fused location provider, and mLastLocation holds the newest
 * fix for getUserCurrentLocation to geocode, save and pass to TimePrayerAdapter. Method and madhab
 * choices are written to TimePrayerUtils and pushed to the adapter right away.
 */
package com.renronix.viewmodels;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete;
import com.renronix.R;
import com.renronix.adapters.TimePrayerAdapter;
import com.renronix.networking.CommonAPI;
import com.renronix.utils.LocationUtils;
import com.renronix.utils.PermissionUtils;
import com.renronix.utils.TimePrayerUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object acts as the list model and also as the Play Services connection and location
 * listener, so location callbacks can update the views that bind stored.
 */
public class DetailsPrayerSettingsViewModel
        extends EpoxyModelWithHolder<DetailsPrayerSettingsViewModel.PrayerLocationViewHolder>
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Request code for the place picker. Because it is started with the activity's
     * startActivityForResult, the result is delivered to the activity's onActivityResult and not
     * to this class.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 90;
    /**
     * Request code handed to PermissionUtils when it checks or asks for the location permissions.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    private Activity mActivity;
    private TimePrayerAdapter mAdapter;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Newest known fix, or null until one arrives. It is set by getLocation, by onLocationChanged
     * and inside getUserCurrentLocation.
     */
    private Location mLastLocation;
    private Coordinates locationCoordinate;
    /**
     * Null until the first bind. updateLocation, updateMethod and updateMadhab dereference these
     * views, so they need bind to have run first.
     */
    private TextView currentLocationTextView;
    private TextView mMethodTextView;
    private TextView mMadhabTextView;

    /**
     * Checked row for the method dialog, read once from stored settings when the model is built
     * and then replaced by each selection.
     */
    private int selectedMethod = TimePrayerUtils.INSTANCE.getTimePrayerMethodIndex();
    private int selectedMadhab = TimePrayerUtils.INSTANCE.getTimePrayerMadhabIndex();

    public DetailsPrayerSettingsViewModel(Activity activity, TimePrayerAdapter adapter) {
        this.mActivity = activity;
        this.mAdapter = adapter;
    }

    @Override
    public void bind(PrayerLocationViewHolder holder) {
        // One client is built and connected on the first bind and reused afterwards; onConnected
        // then caches a location fix but does not save it.
        if (mGoogleApiClient == null) {
            buildGoogleApiClient();
        }
        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }

        this.currentLocationTextView = holder.locationTextView;
        this.mMethodTextView = holder.methodTextView;
        this.mMadhabTextView = holder.madhabTextView;

        // With no saved location name, the label falls back to the country name for the user's
        // selected country code.
        String locationName = TimePrayerUtils.INSTANCE.getTimePrayerLocationName();
        if (locationName.isEmpty()) {
            holder.locationTextView.setText(LocationUtils.getCountryNameByCode(mActivity, UserSettings.getSelectedCountryCode()));
        } else {
            holder.locationTextView.setText(locationName);
        }

        holder.locationBackgroundLayout.setOnClickListener(v -> showDialogLocation());
        holder.methodBackgroundLayout.setOnClickListener(v -> showDialogMethod());
        holder.madhabBackgroundLayout.setOnClickListener(v -> showDialogMadhab());

        mMethodTextView.setText(TimePrayerUtils.INSTANCE.getTimePrayerMethodName());
        mMadhabTextView.setText(TimePrayerUtils.INSTANCE.getTimePrayerMadhabName());
    }

    /**
     * Takes every span, so the card fills a whole grid row.
     */
    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    @Override
    protected PrayerLocationViewHolder createNewHolder() {
        return new PrayerLocationViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_details_prayer_settings;
    }

    /**
     * There are two paths. With a cached fix it reverse-geocodes and saves straight away. Without
     * one it checks GPS, starts updates, reads the last fix and then does the same saving steps.
     * It returns without doing anything when the permission helper reports false.
     */
    private void getUserCurrentLocation() {
        // Verify that the location permissions have been granted.
        if (!PermissionUtils.checkAndRequestLocationPermissions(mActivity, LOCATION_PERMISSION_REQUEST_CODE))
            return;

        String currentLocationString = null;
        String countryName = null;
        if (mLastLocation != null) {
            Geocoder geocoder = new Geocoder(mActivity, Locale.getDefault());
            try {
                // Asks the geocoder for at most one address, so only the best match is used.
                List<Address> addressList = geocoder.getFromLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude(), 1);
                if (addressList != null && addressList.size() != 0) {
                    currentLocationString = addressList.get(0).getLocality();
                    countryName = addressList.get(0).getCountryName();

                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // The label becomes "Locality, Country", for example "Cairo, Egypt". If either part is
            // missing, it falls back to the generic "Current Location" label and runs a web lookup
            // whose only effect is a toast.
            if (currentLocationString != null && countryName != null) {
                this.currentLocationTextView.setText(currentLocationString + ", " + countryName);
                TimePrayerUtils.INSTANCE.saveTimePrayerLocationName(currentLocationString + ", " + countryName);
                Utils.INSTANCE.showToastWithStatus("Location updated");
            } else {
                this.currentLocationTextView.setText("Current Location");
                TimePrayerUtils.INSTANCE.saveTimePrayerLocationName("Current Location");
                // The lookup only shows the resolved address in a toast; the stored name stays
                // "Current Location".
                getLocationAddress(mLastLocation.getLatitude() + "," + mLastLocation.getLongitude());
            }
            // The coordinate is stored as a "lat,lng" string, for example "30.0444,31.2357". It is
            // saved whether or not geocoding succeeded.
            TimePrayerUtils.INSTANCE.saveTimePrayerLocationCoordinate(mLastLocation.getLatitude() + "," + mLastLocation.getLongitude());
            mMethodTextView.setText(TimePrayerUtils.INSTANCE.getTimePrayerMethodName());
            mMadhabTextView.setText(TimePrayerUtils.INSTANCE.getTimePrayerMadhabName());
            // The prayer times in the adapter are refreshed only when this time zone request
            // succeeds, not here.
            getLocationTimeZoneId(mLastLocation.getLatitude() + "," + mLastLocation.getLongitude());
        } else {
            // Check whether GPS is enabled
            LocationManager lm = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);

            // With GPS off it shows the dialog that offers system settings and stops; nothing is
            // saved.
            if(!Objects.requireNonNull(lm).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showDialogGPS();
                return;
            }

            LocationRequest mLocationRequest = LocationRequest.create()
                    .setInterval(10000L)
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // Needs both the fine-location permission and a connected client; otherwise it returns
            // silently.
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, this);
                // getLastLocation can return null. In that case nothing is saved, but the updates
                // requested above may later fill mLastLocation through onLocationChanged, so a
                // later tap takes the first branch.
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } else {
                return;
            }

            if (mLastLocation != null) {
                Geocoder geocoder = new Geocoder(mActivity, Locale.getDefault());
                try {
                    List<Address> addressList = geocoder.getFromLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude(), 1);
                    if (addressList != null && addressList.size() != 0) {
                        currentLocationString = addressList.get(0).getLocality();
                        countryName = addressList.get(0).getCountryName();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (currentLocationString != null && countryName != null) {
                    this.currentLocationTextView.setText(currentLocationString + ", " + countryName);
                    TimePrayerUtils.INSTANCE.saveTimePrayerLocationName(currentLocationString + ", " + countryName);
                } else {
                    this.currentLocationTextView.setText("Current Location");
                    TimePrayerUtils.INSTANCE.saveTimePrayerLocationName("Current Location");
                    getLocationAddress(mLastLocation.getLatitude() + "," + mLastLocation.getLongitude());

                }

                TimePrayerUtils.INSTANCE.saveTimePrayerLocationCoordinate(mLastLocation.getLatitude() + "," + mLastLocation.getLongitude());

                mMethodTextView.setText(TimePrayerUtils.INSTANCE.getTimePrayerMethodName());
                mMadhabTextView.setText(TimePrayerUtils.INSTANCE.getTimePrayerMadhabName());
                getLocationTimeZoneId(mLastLocation.getLatitude() + "," + mLastLocation.getLongitude());
            }
        }
    }

    /**
     * Every outcome ends in a toast. A formatted address is added only when the status is not
     * ZERO_RESULTS and the first result exists; null responses and errors show the plain message.
     */
    private void getLocationAddress(String latlng) {
        new CommonAPI.GetAddress(latlng, response -> {
            if (response == null) {
                Utils.INSTANCE.showToastWithStatus("Location updated");
                return;
            }
            if (!response.optString("status").equals("ZERO_RESULTS")) {
                JSONArray resultsArray = response.optJSONArray("results");
                // requireNonNull throws NullPointerException when the response has no "results"
                // array.
                if (Objects.requireNonNull(resultsArray).length() == 0) {
                    Utils.INSTANCE.showToastWithStatus("Location updated");
                    return;
                }
                JSONObject resultsObj = resultsArray.optJSONObject(0);
                if (resultsObj == null) {
                    Utils.INSTANCE.showToastWithStatus("Location updated");
                    return;
                }
                String formattedAddress = resultsObj.optString("formatted_address");
                Utils.INSTANCE.showToastWithStatus("Current location updated!\n" + formattedAddress);
            } else {
                Utils.INSTANCE.showToastWithStatus("Location updated");
            }
        },
                error -> Utils.INSTANCE.showToastWithStatus("Location updated")).start();
    }

    /**
     * Saves the zone id only when the status is "OK". It then refreshes both the prayer-time and
     * the feed entries in the adapter.
     */
    private void getLocationTimeZoneId(String latlng) {
        new CommonAPI.GetTimeZone(latlng, response -> {
            if (response == null)
                return;
            if (response.optString("status").equals("OK")) {
                String timeZoneId = response.optString("timeZoneId");
                TimePrayerUtils.INSTANCE.saveTimePrayerTimeZoneId(timeZoneId);

                // Reads mLastLocation at the moment the response arrives, not the latlng string
                // that was sent, so a fix delivered in between would be used instead.
                mAdapter.updateLocationTimePrayer(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                mAdapter.updateFeedTimePrayerLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            }
        }, error -> {}).start();
    }

    /**
     * Runs after the connect() started in bind completes, so the first bind leads to a location
     * request.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        getLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Runs on connection. It starts location updates and caches the last fix, but it never saves a
     * location or changes the location label. With GPS off it only redraws the method and madhab
     * labels.
     */
    private void getLocation() {
        // Check whether GPS is enabled
        LocationManager lm = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);

        if(!Objects.requireNonNull(lm).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mMethodTextView.setText(TimePrayerUtils.INSTANCE.getTimePrayerMethodName());
            mMadhabTextView.setText(TimePrayerUtils.INSTANCE.getTimePrayerMadhabName());
            return;
        }

        // Asks for a new fix about every 10000 ms (10 s) at balanced power rather than high
        // accuracy.
        LocationRequest mLocationRequest = LocationRequest.create()
                .setInterval(10000L)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);

            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            mMethodTextView.setText(TimePrayerUtils.INSTANCE.getTimePrayerMethodName());
            mMadhabTextView.setText(TimePrayerUtils.INSTANCE.getTimePrayerMadhabName());
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

    /**
     * Registers this object for both connection and failure callbacks and adds only the location
     * API, which is all the fused-provider calls need.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Only replaces the cached fix. The label and the saved coordinate change only when the user
     * picks "use current location".
     */
    @Override
    public void onLocationChanged(Location location) {
        this.mLastLocation = location;
    }

    /**
     * Holds the card's views, found once in bindView, so bind can reach them without repeated
     * lookups.
     */
    static class PrayerLocationViewHolder extends EpoxyHolder {
        TextView locationTextView;
        TextView methodTextView;
        TextView madhabTextView;

        RelativeLayout locationBackgroundLayout;
        RelativeLayout methodBackgroundLayout;
        RelativeLayout madhabBackgroundLayout;

        @Override
        protected void bindView(@NonNull View view) {
            locationTextView = view.findViewById(R.id.text_location);
            methodTextView = view.findViewById(R.id.text_method);
            madhabTextView = view.findViewById(R.id.text_madhab);

            locationBackgroundLayout = view.findViewById(R.id.location_background_layout);
            methodBackgroundLayout = view.findViewById(R.id.method_background_layout);
            madhabBackgroundLayout = view.findViewById(R.id.madhab_background_layout);
        }
    }

    /**
     * The dialog offers two choices: use the device's location through getUserCurrentLocation, or
     * launch the place autocomplete screen.
     */
    private void showDialogLocation() {
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mActivity);
        View mView = mActivity.getLayoutInflater().inflate(R.layout.dialog_time_prayer_location, null);

        Button mUseCurrentLocationButton = mView.findViewById(R.id.button_get_current_location);
        Button mSearchLocationButton = mView.findViewById(R.id.button_select_location);

        mDialogBuilder.setView(mView);
        final AlertDialog dialog = mDialogBuilder.create();
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mUseCurrentLocationButton.setOnClickListener(v -> {
            // The dialog is dismissed even when getUserCurrentLocation stops early or opens the
            // GPS dialog.
            getUserCurrentLocation();
            dialog.dismiss();
        });

        mSearchLocationButton.setOnClickListener(v -> {
            if (mActivity == null) {
                return;
            }
            Intent intent;
            try {
                // Opens the place picker as an overlay. The chosen place comes back to the
                // activity under request code 90.
                intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                        .build(mActivity);
                mActivity.startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Not cancelable, so the user must pick a button. "ok" opens the system location settings
     * screen, and nothing re-runs the lookup afterwards.
     */
    private void showDialogGPS() {
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mActivity);
        mDialogBuilder.setCancelable(false);
        mDialogBuilder.setTitle("Turn on your location");
        mDialogBuilder.setMessage("We are unable to get your location, turn on your location now?");

        mDialogBuilder.setPositiveButton("ok", (dialog, which) -> {
            mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        });
        mDialogBuilder.setNegativeButton("not now", (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = mDialogBuilder.create();
        dialog.show();
    }

    /**
     * The list labels follow CalculationMethod.values() order, while `which` also indexes
     * TimePrayerUtils.getPrayerMethods(). Both must have the same order and length. For example,
     * which = 2 takes the third enum name and the third parameter set.
     */
    private void showDialogMethod() {
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mActivity);
        ArrayList<String> newMethodNames = new ArrayList<>();
        for (CalculationMethod method : CalculationMethod.values()) {
            newMethodNames.add(method.getName());
        }
        CharSequence[] methodsArray = newMethodNames.toArray(new CharSequence[newMethodNames.size()]);
        ArrayList<CalculationParameters> methods = TimePrayerUtils.INSTANCE.getPrayerMethods();

        mDialogBuilder.setTitle("Select methods");

        mDialogBuilder.setSingleChoiceItems(methodsArray, this.selectedMethod, (dialog, which) -> {
            String methodName = CalculationMethod.values()[which].getName();
            CalculationParameters method = methods.get(which);

            // Pushes the new parameters to the adapter's prayer-time list and its feed entry
            // before updating the label.
            mAdapter.updateMethod(method);
            mAdapter.updateFeedTimePrayerMethod(method);

            mMethodTextView.setText(methodName);
            selectedMethod = which;

            // Stores the method's name, not its index; the next model gets its checked row from
            // getTimePrayerMethodIndex.
            TimePrayerUtils.INSTANCE.saveTimePrayerMethod(newMethodNames.get(selectedMethod));
            // Waits 500 ms before dismissing, so the tapped radio button is seen checked before
            // the dialog closes.
            new Handler().postDelayed(dialog::dismiss, 500);
        });

        AlertDialog dialog = mDialogBuilder.create();
        dialog.show();
    }

    /**
     * Same flow as the method dialog. `which` indexes both Madhab.values() and
     * TimePrayerUtils.getPrayerMadhabs(), so the two must line up.
     */
    private void showDialogMadhab() {
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mActivity);
        ArrayList<String> newMadhabNames = new ArrayList<>();
        for (Madhab madhab : Madhab.values()) {
            newMadhabNames.add(madhab.getName());
        }
        CharSequence[] madhabsArray = newMadhabNames.toArray(new CharSequence[newMadhabNames.size()]);
        ArrayList<Madhab> madhabs = TimePrayerUtils.INSTANCE.getPrayerMadhabs();

        mDialogBuilder.setTitle("Select madhab");

        mDialogBuilder.setSingleChoiceItems(madhabsArray, this.selectedMadhab, (dialog, which) -> {
            String madhabName = Madhab.values()[which].getName();
            Madhab madhab = madhabs.get(which);

            mAdapter.updateMadhab(madhab);
            mAdapter.updateFeedTimePrayerMadhab(madhab);

            mMadhabTextView.setText(madhabName);
            selectedMadhab = which;

            // Saves the madhab name; the checked row on a later construction comes from
            // getTimePrayerMadhabIndex.
            TimePrayerUtils.INSTANCE.saveTimePrayerMadhab(newMadhabNames.get(selectedMadhab));
            new Handler().postDelayed(dialog::dismiss, 500);
        });

        AlertDialog dialog = mDialogBuilder.create();
        dialog.show();
    }

    /**
     * Changes only the label to the place's name; nothing is saved and the adapter is not
     * refreshed here.
     */
    public void updateLocation(Place place) {
        this.currentLocationTextView.setText(place.getName());
    }

    /**
     * Sets the label only; the stored method and the adapter are left unchanged.
     */
    public void updateMethod(String methodName) {
        mMethodTextView.setText(methodName);
    }

    public void updateMadhab(String madhabName) {
        mMadhabTextView.setText(madhabName);
    }
}
