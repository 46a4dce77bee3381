/*
 * Shows one location on a map with a marker, and lets the user change the map type, copy the
 * coordinate or pass the point to a directions app. openActivity packs the title, coordinate, name
 * and optional marker icon into intent extras. onCreate reads them into fields and asks the map
 * fragment for its map, and onMapReady then centres the camera and draws the marker through
 * populateMarkers. The coordinate fields set in onCreate are shared by the clipboard item and
 * getDirection, so onCreate must fill them before a menu item or the map callback uses them.
 */
package com.renronix.screens;

import android.Manifest.permission;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renronix.R;
import com.renronix.utils.Utils;

import java.util.Objects;

import timber.log.Timber;

public class LocationMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap mMap;
    int selectedMapMode;
    Double latitude;
    Double longitude;
    String locationName;
    LatLng location;
    String coordinateString;

    /**
     * The extras written here are the only input onCreate reads. A null markerResourceId is left
     * out, so populateMarkers falls back to its default of 0 and uses the stock marker.
     */
    public static void openActivity(Context mContext, String title, double latitude, double longitude, String locationName, Integer markerResourceId) {
        Intent intent = new Intent(mContext, LocationMapActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("locationName", locationName);
        if (markerResourceId != null) {
            intent.putExtra("markerResourceId", markerResourceId);
        }
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        ActionBar actionBar = getSupportActionBar();
        // requireNonNull throws if the activity was started with no extras at all. A missing title
        // instead ends the activity quietly, before any map work starts.
        String titleString = Objects.requireNonNull(this.getIntent().getExtras()).getString("title");

        if (titleString != null) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(titleString);
            }
        } else {
            Timber.d("Error opening map location");
            this.finish();
            return;
        }

        // getDouble returns 0.0 for an absent key, so a missing coordinate puts the marker at 0,0
        // rather than failing.
        latitude = this.getIntent().getExtras().getDouble("latitude");
        longitude = this.getIntent().getExtras().getDouble("longitude");
        locationName = this.getIntent().getStringExtra("locationName");
        location = new LatLng(latitude, longitude);
        // This plain comma-joined text is what the clipboard item copies: latitude 1.5 and
        // longitude 2.25 give "1.5,2.25".
        coordinateString = String.valueOf(latitude) + "," + longitude;

        setupMap();
        // Passing zero for both animation resources turns off the opening transition; onPause does
        // the same on exit.
        this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getMapAsync runs again on every resume, and the early return in onMapReady keeps the
        // marker from being drawn twice.
        setupMap();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_location_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The map-type items use mMap only once onMapReady has assigned it.
        switch (itemId) {
            case android.R.id.home:
                this.finish();
                return true;

            case R.id.map_mode_standard:
                Timber.d("Map standard");
                // The chosen type is stored in selectedMapMode and is applied at once only if the
                // map already exists.
                selectedMapMode = GoogleMap.MAP_TYPE_NORMAL;
                if (mMap != null) {
                    mMap.setMapType(selectedMapMode);
                }
                return true;

            case R.id.map_mode_hybrid:
                Timber.d("Map hybrid");
                selectedMapMode = GoogleMap.MAP_TYPE_HYBRID;
                if (mMap != null) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                return true;

            case R.id.map_mode_satellite:
                Timber.d("Map satellite");
                selectedMapMode = GoogleMap.MAP_TYPE_SATELLITE;
                if (mMap != null) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                return true;

            case R.id.map_copy_coordinate:
                Timber.d("Copy coordinate");
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Text Label", coordinateString);
                // requireNonNull throws if the clipboard service lookup returns null; a toast
                // confirms a successful copy.
                Objects.requireNonNull(clipboard).setPrimaryClip(clip);
                Utils.INSTANCE.showToastWithStatus(getApplicationContext(), "Coordinate copied!");
                return true;

            case R.id.menu_directions:
                this.getDirection();
                return true;

            default:
                // Unhandled items are reported as consumed, so super.onOptionsItemSelected never
                // sees them.
                return true;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only the first GoogleMap delivered is used, and callbacks caused by later setupMap calls
        // on resume are ignored.
        if (mMap != null) {
            return;
        }

        mMap = googleMap;

        // setMyLocationEnabled needs one of these permissions; without them the marker and camera
        // are still set up.
        if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        mMap.setIndoorEnabled(false);
        populateMarkers();
    }

    private void setupMap() {
        // The fragment must exist in activity_map under R.id.map, or requireNonNull throws.
        // getMapAsync later calls onMapReady on this activity.
        SupportMapFragment mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        Objects.requireNonNull(mMapFragment).getMapAsync(this);
    }

    private void populateMarkers() {
        // The camera jumps without animation to the intent's coordinate at zoom 14.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 14));

        MarkerOptions markerOptions = new MarkerOptions().position(location);

        // A value of 0 means no custom icon was sent, which keeps the default marker image.
        int markerResourceId = this.getIntent().getIntExtra("markerResourceId", 0);
        if (markerResourceId != 0) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(markerResourceId));
        }

        mMap.addMarker(markerOptions);
    }

    public void getDirection() {
        try {
            String coordinates = this.latitude.toString() + "," + this.longitude.toString();
            // Builds a geo URI whose query is "lat,lng(label)", with the label percent-encoded.
            // For latitude 1.5, longitude 2.25 and name "A B" this gives
            // "geo:0,0?q=1.5,2.25(A%20B)".
            String uri = "geo:0,0?q=" + coordinates + "(" + Uri.encode(this.locationName) + ")";

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(uri));
            // The intent starts only when an installed app can handle it; otherwise the tap does
            // nothing.
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                this.startActivity(intent);
            }
        } catch (Exception e) {
            // Any exception from building or launching the intent is printed and swallowed.
            e.printStackTrace();
        }
    }
}
