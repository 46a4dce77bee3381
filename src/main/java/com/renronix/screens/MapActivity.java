/*
 * Shows shops and mosques around a fixed centre point as coloured markers on a map. Once the map
 * fragment delivers its GoogleMap, populateMarkers moves the camera and starts two network
 * requests that use the same coordinate and radius. Each successful response appends its parsed
 * models to the shared mObjects list and calls updateMarker. updateMarker wipes the map and
 * redraws every stored object, so markers from both requests stay visible whichever answers first.
 * A failed request shows a toast and leaves the map as it was.
 */
package com.renronix.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.renronix.R;
import com.renronix.models.Mosque;
import com.renronix.models.Shop;
import com.renronix.networking.MosqueAPI;
import com.renronix.networking.ShopAPI;
import com.renronix.utils.ActivityUtils;
import com.renronix.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap mMap;
    private String mCurrentCoordinate;
    /**
     * The radius is passed unchanged as the distance of both nearby requests.
     */
    private int mCurrentRadius = 10000;
    /**
     * Shop and Mosque models are held together in one list, and updateMarker tells them apart with
     * instanceof.
     */
    private ArrayList<Object> mObjects = new ArrayList<>();

    public static void openActivity(Context mContext) {
        mContext.startActivity(new Intent(mContext, MapActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Nearby Map");
        }

        setupMap();
        this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupMap();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.overridePendingTransition(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // ActivityUtils handles the item first, and super runs only when that call returns false.
        return ActivityUtils.defaultOnOptionsItemSelected(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The early return stops a second getMapAsync from onResume from starting the requests
        // again and doubling mObjects.
        if (mMap != null) {
            return;
        }

        mMap = googleMap;
        mMap.setIndoorEnabled(false);
        populateMarkers();
    }

    private void setupMap() {
        SupportMapFragment mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        Objects.requireNonNull(mMapFragment).getMapAsync(this);
    }

    private void populateMarkers() {
        LatLng GinzaCenter = new LatLng(35.680411, 139.766662);
        // The camera centres at zoom 14 on the same point whose text form is sent to both requests
        // below.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(GinzaCenter, 14));

        // Both requests start at page 1; the mosque request asks for 20 results per page and the
        // shop request for 10.
        fetchMosques("35.680411,139.766662", 1);
        fetchNearbyShops("35.680411,139.766662", 1);
    }

    /**
     * Draws a green text bubble labelled with the number; addShopMarker does the same in blue.
     */
    private void addMosqueMarker(LatLng location, int number) {
        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setStyle(IconGenerator.STYLE_GREEN);
        addIcon(iconFactory, String.valueOf(number), location);
    }

    private void addShopMarker(LatLng location, int number) {
        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setStyle(IconGenerator.STYLE_BLUE);
        addIcon(iconFactory, String.valueOf(number), location);
    }

    private void addIcon(IconGenerator iconFactory, CharSequence text, LatLng latLng) {
        // IconGenerator renders the text into a bubble bitmap, and the marker takes the
        // generator's own anchor fractions so the drawn bubble lines up with latLng.
        MarkerOptions markerOptions = new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(text))).
                position(latLng).
                anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        mMap.addMarker(markerOptions);
    }

    private void fetchNearbyShops(String coordinate, int page) {
        int numberPerPage = 10;

        ShopAPI.ShopNearby shopNearbyRequest = new ShopAPI.ShopNearby(coordinate, page, numberPerPage, mCurrentRadius, response -> {
            JSONArray shopObjectArray = response.optJSONArray("shops");

            // A response with no "shops" array changes nothing. Otherwise each entry is appended
            // to mObjects, after any shops already stored.
            if (shopObjectArray != null) {
                for (int i = 0; i < shopObjectArray.length(); i++) {
                    JSONObject json = shopObjectArray.optJSONObject(i);
                    Shop shop = new Shop(json);
                    mObjects.add(shop);
                }

                updateMarker();
            }
        }, error -> {
            Utils.INSTANCE.showToastWithStatus(MapActivity.this, "Could not load nearby shops.");
        });
        shopNearbyRequest.start();
    }

    private void fetchMosques(String coordinate, int page) {
        int distance = mCurrentRadius;
        int number_per_page = 20;

        MosqueAPI.NearbyMosque nearbyMosqueRequest = new MosqueAPI.NearbyMosque(coordinate, page, number_per_page, distance, response -> {
            JSONArray mosqueObjectArray = response.optJSONArray("mosques");

            // This follows the same rule for mosques: a response with no "mosques" array leaves
            // both the list and the map untouched.
            if (mosqueObjectArray != null) {
                for (int i = 0; i < mosqueObjectArray.length(); i++) {
                    JSONObject json = mosqueObjectArray.optJSONObject(i);
                    Mosque mosque = new Mosque(json);
                    mObjects.add(mosque);
                }

                updateMarker();
            }
        }, error -> {
            Utils.INSTANCE.showToastWithStatus(MapActivity.this, "Could not load nearby mosques.");
        });
        nearbyMosqueRequest.start();
    }

    private void updateMarker() {
        // clear removes every marker on the map, including any drawn by addIcon, before each
        // object in mObjects is drawn again.
        mMap.clear();

        for (Object obj : mObjects) {
            if (obj instanceof Shop) {
                Shop shop = (Shop) obj;
                MarkerOptions mOptions = new MarkerOptions().
                        position(shop.getLatLngCoordinate()).
                        icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));

                mMap.addMarker(mOptions);
                // continue skips the Mosque check for an object already drawn as a shop.
                continue;

            }

            if (obj instanceof Mosque) {
                Mosque mosque = (Mosque) obj;
                MarkerOptions mOptions = new MarkerOptions().
                        position(mosque.getLatLng()).
                        icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

                mMap.addMarker(mOptions);
            }
        }
    }

    private void removeAllMosqueObject() {
        // Iterator.remove lets entries be dropped during the walk without a
        // ConcurrentModificationException.
        for (Iterator<Object> iterator = mObjects.iterator(); iterator.hasNext(); ) {
            if (iterator.next() instanceof Mosque) {
                iterator.remove();
            }
        }
    }

    private void removeAllShopObject() {
        for (Iterator<Object> iterator = mObjects.iterator(); iterator.hasNext(); ) {
            if (iterator.next() instanceof Shop) {
                iterator.remove();
            }
        }
    }
}
