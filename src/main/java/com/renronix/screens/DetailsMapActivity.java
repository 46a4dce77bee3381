/*
 * Shows one place on a Google map under its own pin icon and, unless that pin is the shop pin,
 * also shows the shops near it. Intent extras carry the coordinate, name, place id and pin
 * drawable, and onCreate turns them into pinLocation and a "lat, lng" string, requests the map,
 * and starts the first page of the nearby-shop query. The shop reply and map readiness can arrive
 * in either order: onMapReady draws any shops already loaded, and the shop callback redraws only
 * once mMap is set. Each shop marker is recorded in mMarkerMap so that tapping its info window
 * opens that shop's details.
 */
package com.renronix.screens;

import android.Manifest;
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
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renronix.AppApplication;
import com.renronix.R;
import com.renronix.models.Shop;
import com.renronix.networking.ApiRequest;
import com.renronix.networking.ShopAPI;
import com.renronix.screens.shopdetails.ShopDetailsActivity;
import com.renronix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class DetailsMapActivity extends AppCompatActivity
    implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

  private GoogleMap mMap;
  private MapView mMapView;
  public static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

  /**
   * Read from the "lat" and "Lng" extras, each defaulting to 0 when absent.
   */
  Double lat, Lng;
  /**
   * Formatted with a comma and a space, for example "3.1, 101.6"; it is passed as both coordinate
   * arguments of the shop query and is the text copied to the clipboard.
   */
  String coordinateString;

  LatLng pinLocation;
  private int drawableResource;

  int selectedMapMode;

  String placeId;

  String name;
  /**
   * Page size sent with each nearby-shop request.
   */
  private static final int REQUEST_COUNT = 20;
  private int mCurrentPage = 1;
  private int mCurrentRadius = 1000;
  /**
   * Shops are only ever appended here, so every response adds to the ones already drawn.
   */
  private ArrayList<Object> mObjects = new ArrayList<>();
  private ApiRequest mRequest;
  /**
   * Rebuilt on each redraw, mapping every shop marker to its Shop; the main pin is never added to
   * it.
   */
  private HashMap<Marker, Object> mMarkerMap = new HashMap<>();

  /**
   * The extra keys written here, including the capitalised "Lng", must match the keys read in
   * onCreate.
   */
  public static void openActivity(Context context, double lat, double lng, String name, String
      placeId, int pinId) {
    Intent intent = new Intent(context, DetailsMapActivity.class);
    intent.putExtra("lat", lat);
    intent.putExtra("Lng", lng);
    intent.putExtra("name", name);
    intent.putExtra("place_id", placeId);
    intent.putExtra("pinId", pinId);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_map);

    lat = getIntent().getDoubleExtra("lat", 0);
    Lng = getIntent().getDoubleExtra("Lng", 0);
    name = getIntent().getStringExtra("name");
    placeId = getIntent().getStringExtra("place_id");
    // Defaults to the mosque pin; the chosen drawable also decides below whether nearby shops are
    // fetched.
    drawableResource = getIntent().getIntExtra("pinId", R.drawable.pin_mosque);

    pinLocation = new LatLng(lat, Lng);
    coordinateString = lat + ", " + Lng;

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(name);
    }

    setupMap();
    // Passing 0 for both animations shows the screen without a transition; onPause does the same
    // when leaving.
    overridePendingTransition(0, 0);

    // With the shop pin, no shop request is made, so mObjects stays empty and only the single pin
    // is drawn.
    if (drawableResource!= R.drawable.pin_shop) {
      fetchNearbyShops(coordinateString, 1);
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
    // getMapAsync is called again here as well as in onCreate, so onMapReady can run more than
    // once; its early return keeps the first map.
    setupMap();
  }

  @Override
  protected void onPause() {
    super.onPause();
    overridePendingTransition(0, 0);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_mosque_details_map, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;

      case R.id.menu_directions:
        getDirection();
        break;

      case R.id.map_mode_standard:
        Timber.d("Map standard");
        selectedMapMode = GoogleMap.MAP_TYPE_NORMAL;
        if (mMap != null) {
          mMap.setMapType(selectedMapMode);
        }
        break;

      case R.id.map_mode_satellite:
        Timber.d("Map satellite");
        selectedMapMode = GoogleMap.MAP_TYPE_SATELLITE;
        if (mMap != null) {
          mMap.setMapType(selectedMapMode);
        }
        break;

      case R.id.map_mode_hybrid:
        Timber.d("Map hybrid");
        selectedMapMode = GoogleMap.MAP_TYPE_HYBRID;
        if (mMap != null) {
          mMap.setMapType(selectedMapMode);
        }
        break;

      case R.id.map_copy_coordinate:
        Timber.d("Copy coordinate");

        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(
            Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Text Label", coordinateString);

        // requireNonNull throws a NullPointerException if no clipboard service is returned.
        Objects.requireNonNull(clipboard).setPrimaryClip(clip);
        Utils.INSTANCE.showToastWithStatus(getApplicationContext(),"Coordinate copied!");
        break;
    }

    // Returns true for every item, handled or not, so super.onOptionsItemSelected is never
    // reached.
    return true;
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // A repeat callback returns at once, so the listener, camera and markers are set up only for
    // the first map.
    if (mMap != null) {
      return;
    }
    mMap = googleMap;

    // The my-location layer is turned off only when both the fine and the coarse location
    // permissions are missing; either one alone enables it.
    if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) &&
        (ActivityCompat.checkSelfPermission(AppApplication.getContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
      mMap.setMyLocationEnabled(false);
    } else {
      mMap.setMyLocationEnabled(true);
    }

    mMap.setOnInfoWindowClickListener(this);
    mMap.setIndoorEnabled(false);

    // If the shop reply arrived before the map was ready, updateMarkersOnMap then clears the map
    // and redraws the pin together with the shops.
    populateMarkers();
    if (!mObjects.isEmpty()) {
      updateMarkersOnMap();
    }
  }

  private void setupMap() {
    SupportMapFragment fragment = (SupportMapFragment) Objects.requireNonNull(
        getSupportFragmentManager()
            .findFragmentById(R.id.map));
    fragment.getMapAsync(this);
  }

  private void populateMarkers() {
    // Centers on the main pin at zoom level 15.
    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pinLocation, 15));

    MarkerOptions options = new MarkerOptions().position(pinLocation)
        .icon(BitmapDescriptorFactory.fromResource(drawableResource));

    mMap.addMarker(options);
  }

  public void getDirection() {
    if (placeId != null) {
      String url =
          "https://www.google.com/maps/search/?api=1&query=" + Uri.encode(name) + "&query_place_id=" + placeId;

      Timber.d("URL Maps : " + url);
      
      Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(mapIntent);

    } else {

      String uri =
          "http://maps.google.com/maps?q=loc:" + lat + "," + Lng + " (" + Uri.encode(name) + ")";
      Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
          Uri.parse(uri));
      intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
      intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
      intent.setData(Uri.parse(uri));
      startActivity(intent);
    }
  }

  private void fetchNearbyShops(String coordinateString, int page) {
    // The same coordinate string, the radius of 1000 and the page size of 20 are sent on every
    // request; only the page number varies.
    mCurrentPage = page;

    if (mRequest != null) {
        mRequest.cancel();
    }

    mRequest =
        new ShopAPI.ShopNearby(coordinateString, coordinateString, this.mCurrentPage,
            REQUEST_COUNT, this.mCurrentRadius, json -> {
          // A reply without a "shops" array adds nothing, but the map is still redrawn; entries
          // that are not JSON objects are skipped.
          JSONArray jsonArray = json.optJSONArray("shops");
          if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
              JSONObject shopJson = jsonArray.optJSONObject(i);
              if (shopJson != null) {
                Shop shop = new Shop(shopJson);
                mObjects.add(shop);

                int distance = shopJson.optInt("distance");
                // A zero or missing distance leaves the shop's formatted distance unset.
                if (distance > 0) {
                  shop.setFormattedDistance(Utils.formatDistance(distance));
                }
              }
            }
          }

          // Does nothing while mMap is still null; onMapReady draws these shops once the map
          // arrives.
          updateMarkersOnMap();

        }, error -> {
          Utils.INSTANCE.showToastWithStatus("Could not load nearby shops.");
        });

    mRequest.start();
  }

  public void updateMarkersOnMap() {

    if (mMap != null) {
      // clear() also removes the main pin, which is why it is added again after the shops.
      mMap.clear();

      // The old Marker keys no longer exist on the map, so the lookup table is emptied along with
      // it.
      mMarkerMap.clear();
      for (Object object : mObjects) {
        if (object instanceof Shop) {

          Shop shop = (Shop) object;

          LatLng location =
              new LatLng(shop.getCoordinate().getLatitude(),
                  shop.getCoordinate().getLongitude());

          MarkerOptions options =
              new MarkerOptions()
                  .position(location)
                  .title(shop.getName())
                  .snippet(shop.getFormattedDistance() + ", " + shop.getGenres() + " Restaurant")
                  .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_shop));

          Marker marker = mMap.addMarker(options);
          mMarkerMap.put(marker, shop);
        }

      }

      MarkerOptions options = new MarkerOptions().position(pinLocation)
          .icon(BitmapDescriptorFactory.fromResource(drawableResource));

      mMap.addMarker(options);
    }

  }

  @Override
  public void onInfoWindowClick(Marker marker) {
    // The main pin is not in mMarkerMap, so tapping it yields null and nothing opens.
    Object object = mMarkerMap.get(marker);

    if (object instanceof Shop) {
      Shop shop = (Shop) object;

      ShopDetailsActivity.Companion.open(this, shop);
    }
  }

}
