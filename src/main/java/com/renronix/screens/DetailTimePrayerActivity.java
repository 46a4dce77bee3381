/*
 * Shows a vertical list of prayer-time entries through a TimePrayerAdapter and handles the result
 * of a place-autocomplete picker. The list is refreshed from the adapter's model each time the
 * screen resumes. When a place comes back under request code 90, the place and the saved method
 * and madhab names are pushed into the adapter, and the place name and coordinate are saved
 * through TimePrayerUtils. A time zone lookup then runs, and only an "OK" reply saves the time
 * zone id and moves the adapter's location, so that update waits on the network reply.
 */
package com.renronix.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete;
import com.renronix.R;
import com.renronix.adapters.TimePrayerAdapter;
import com.renronix.networking.CommonAPI;
import com.renronix.utils.ActivityUtils;
import com.renronix.utils.TimePrayerUtils;
import com.renronix.utils.Utils;

public class DetailTimePrayerActivity extends AppCompatActivity {

  /**
   * The picker must be started with this same code, or its result is ignored by onActivityResult.
   */
  private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 90;

  private Activity mActivity;
  private TimePrayerAdapter mAdapter;

  public static void openActivity(Context context) {
    Intent intent = new Intent(context, DetailTimePrayerActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_detail_time_prayer);

    // Kept so the adapter and the PlaceAutocomplete calls receive the activity as their context;
    // it must be set before the adapter is built below.
    mActivity = this;

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle("Time Prayer");
    }

    mAdapter = new TimePrayerAdapter(mActivity);

    LinearLayoutManager verticalLayoutManagaer = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    RecyclerView mRecyclerView = findViewById(R.id.recycle_view_detail_time_prayer);
    mRecyclerView.setLayoutManager(verticalLayoutManagaer);
    mRecyclerView.setAdapter(mAdapter);


  }
  @Override
  public void onResume() {
    super.onResume();

    // Runs on every return to the foreground, so values saved elsewhere while this screen was
    // hidden reach the list.
    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();
      mAdapter.updateTimePrayerModel();

    }
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {

      // Any other result code, such as a cancelled picker, falls through and changes nothing.
      if (resultCode == Activity.RESULT_OK) {

        String timePrayerMethodName = TimePrayerUtils.INSTANCE.getTimePrayerMethodName();
        String timePrayerMadhabName = TimePrayerUtils.INSTANCE.getTimePrayerMadhabName();

        Place place = PlaceAutocomplete.getPlace(mActivity, data);

        Location location = new Location("");
        location.setLatitude(place.getLatLng().latitude);
        location.setLongitude(place.getLatLng().longitude);


        mAdapter.updatePlaceData(place);
        mAdapter.updateMethodName(timePrayerMethodName);
        mAdapter.updateMadhabName(timePrayerMadhabName);

        TimePrayerUtils.INSTANCE.saveTimePrayerLocationName(place.getName().toString());
        // Stored as "latitude,longitude" with no space, for example "21.42,39.82", which is the
        // same format sent to the time zone request.
        TimePrayerUtils.INSTANCE.saveTimePrayerLocationCoordinate(place.getLatLng().latitude+","+place.getLatLng().longitude);

        // The time zone lookup runs last because the adapter's location updates happen only inside
        // its reply.
        getLocationTimeZoneId(place);

      } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {

        Status status = PlaceAutocomplete.getStatus(mActivity, data);
        Utils.INSTANCE.showToastWithStatus(status.toString());

      }
    }
  }

  private void getLocationTimeZoneId(Place place) {
    // Built the same way as the saved coordinate, for example "21.42,39.82".
    String latLng = place.getLatLng().latitude + "," + place.getLatLng().longitude;

    new CommonAPI.GetTimeZone(latLng, json -> {
      // A null reply, or any status other than "OK", leaves the saved time zone and the adapter's
      // location unchanged. A request error does so too, and says so in a toast.
      if (json == null) {
        return;
        }

      String status = json.optString("status");

      // The status is compared exactly, so any other value, including an empty one from a missing
      // field, is treated as a failed lookup.
      if (status.equals("OK")) {

        String timeZoneId = json.optString("timeZoneId");
        TimePrayerUtils.INSTANCE.saveTimePrayerTimeZoneId(timeZoneId);
        mAdapter.updateLocationTimePrayer(place.getLatLng().latitude, place.getLatLng().longitude);
        mAdapter.updateFeedTimePrayerLocation(place.getLatLng().latitude, place.getLatLng().longitude);

      }

      return;
    }, err -> {
        Utils.INSTANCE.showToastWithStatus("Error getting the time zone, please try again.");
      }).start();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Falls back to the framework handler only when the shared helper did not consume the item.
    return ActivityUtils.defaultOnOptionsItemSelected(this, item)
        || super.onOptionsItemSelected(item);
  }
}
