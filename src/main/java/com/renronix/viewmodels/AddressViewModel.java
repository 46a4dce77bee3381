/*
 * Renders one Epoxy row with a place's address, a static map pinned at its location, and an icon
 * that opens an external maps app for directions. The constructor reads the name, place ID, pin
 * drawable and a Place from whichever of four model types it is given. bind drives the MapView
 * lifecycle with onCreate, then onResume once the map is ready, and unbind pauses and destroys it.
 * Tapping the map logs analytics and opens an in-app detail map; tapping the icon calls
 * getDirection.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renronix.R;
import com.renronix.models.Hotel;
import com.renronix.models.Market;
import com.renronix.models.Mosque;
import com.renronix.models.Place;
import com.renronix.models.Shop;
import com.renronix.screens.DetailsMapActivity;
import com.renronix.utils.AnalyticsUtils;

import timber.log.Timber;

public class AddressViewModel extends EpoxyModelWithHolder<AddressViewModel.AddressViewHolder> {
    /**
     * Source model; its runtime type picks the pin icon and which type-specific analytics call a
     * map tap makes.
     */
    private final Object mObject;
    private Location mLocation;
    private String mAddress;
    private Bundle mSavedInstanceState;
    private Activity mActivity;

    private GoogleMap mMap;
    /**
     * Pin icon resource; it stays 0, and mName, placeId and place stay null, when the object is
     * none of the four handled types.
     */
    private int drawableResource;
    private String mName;
    private String placeId;
    private Place place;

    public AddressViewModel(Activity activity, Bundle savedInstanceState, Object object, String address, Location location) {
        mObject = object;
        mAddress = address;
        mLocation = location;
        mActivity = activity;
        mSavedInstanceState = savedInstanceState;

        if (mObject instanceof Mosque) {
            mName = ((Mosque) mObject).getName();
            placeId = ((Mosque) mObject).getPlaceId();
            drawableResource = R.drawable.pin_mosque;
            // The Place wraps the model with an empty second argument and is used only for the
            // generic map-viewed analytics event.
            place = new Place(((Mosque) mObject), "");
        } else if (mObject instanceof Hotel) {
            mName = ((Hotel) mObject).getName();
            placeId = ((Hotel) mObject).getPlaceId();
            drawableResource = R.drawable.pin_hotel;
            place = new Place(((Hotel) mObject), "");
        } else if (mObject instanceof Market) {
            mName = ((Market) mObject).getName();
            placeId = ((Market) mObject).getPlaceId();
            drawableResource = R.drawable.pin_market;
            place = new Place(((Market) mObject), "");
        } else if (mObject instanceof Shop) {
            mName = ((Shop) mObject).getName();
            placeId = ((Shop) mObject).getPlaceId();
            drawableResource = R.drawable.pin_shop;
            place = new Place(((Shop) mObject), "");
        }
    }

    @Override
    public void bind(AddressViewHolder holder) {
        holder.mosqueAddressTextView.setText(mAddress);
        // The MapView gets onCreate before getMapAsync on every bind, and unbind ends that cycle
        // with onPause and onDestroy.
        holder.mosqueMapView.onCreate(mSavedInstanceState);
        holder.mosqueMapView.getMapAsync(googleMap -> {
            mMap = googleMap;


            // Gestures are off so the map acts as a static preview; a tap reaches the click
            // listener below instead of panning.
            mMap.getUiSettings().setAllGesturesEnabled(false);
            mMap.setIndoorEnabled(false);
            holder.mosqueMapView.onResume();
            mMap.getUiSettings().setMapToolbarEnabled(false);
            // Zoom 14 centres the camera on the stored location; the same coordinates feed the
            // marker, the detail screen and the geo fallback.
            LatLng location = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 14));
            MarkerOptions mMarkerOption = new MarkerOptions()
                    .position(location)
                    .icon(BitmapDescriptorFactory.fromResource(drawableResource));
            mMap.addMarker(mMarkerOption);

            // Mosques and shops get a type-specific analytics event before the detail map opens;
            // every tap then also logs the generic place event.
            mMap.setOnMapClickListener(point -> {
                if (mObject instanceof Mosque) {
                    AnalyticsUtils.logMosqueMapViewed(((Mosque) mObject));
                } else if (mObject instanceof Shop) {
                    AnalyticsUtils.logShopMapViewed(((Shop) mObject));
                }
                DetailsMapActivity.openActivity(mActivity, mLocation.getLatitude(), mLocation.getLongitude(), mName, placeId, drawableResource);
                AnalyticsUtils.logPlaceMapViewed(place);
            });
            // The direction icon is revealed only once the map is ready, although its click
            // listener is attached straight away below.
            holder.getDirectionImageView.setVisibility(View.VISIBLE);
        });

        holder.getDirectionImageView.setOnClickListener(view -> {
            getDirection();
        });
    }

    /**
     * Prefers a Maps search URL keyed by place ID and falls back to a geo URI with coordinates and
     * a label. Example: latitude 21.42, longitude 39.82 and name "Grand Hall" give
     * geo:0,0?q=21.42,39.82(Grand%20Hall). Any exception, such as ActivityNotFoundException when
     * no app handles the intent, is printed and swallowed.
     */
    private void getDirection() {
        try {
            if (placeId != null) {
                // Uri.encode escapes the name so spaces or ampersands cannot break the query
                // string.
                String url = "https://www.google.com/maps/search/?api=1&query=" + Uri.encode(mName) + "&query_place_id=" + placeId;
                Timber.d("URL Maps : " + url);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(i);
            } else {
                String actualURLgeo = mLocation.getLatitude() + "," + mLocation.getLongitude();
                String geoURL = "geo:0,0?q=" + actualURLgeo + "(" + Uri.encode(mName) + ")";
                Timber.d("URL Maps : " + geoURL);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(geoURL));
                mActivity.startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unbind(AddressViewHolder holder) {
        super.unbind(holder);
        holder.mosqueMapView.onPause();
        holder.mosqueMapView.onDestroy();
    }

    @Override
    protected AddressViewHolder createNewHolder() {
        return new AddressViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_address;
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        // Returning the total span count makes this row fill the full grid width.
        return totalSpanCount;
    }

    static class AddressViewHolder extends EpoxyHolder {
        TextView mosqueAddressTextView;
        MapView mosqueMapView;
        ImageView getDirectionImageView;

        @Override
        protected void bindView(View view) {
            mosqueAddressTextView = view.findViewById(R.id.text_address);
            mosqueMapView = view.findViewById(R.id.map);
            getDirectionImageView = view.findViewById(R.id.image_get_direction);
        }
    }
}
