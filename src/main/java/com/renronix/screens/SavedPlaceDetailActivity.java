/*
 * Shows a saved place, looked up by id from Realm storage, as a list of rows in a RecyclerView.
 * open passes only the id. onCreate loads the Place and fills the adapter in order with a header,
 * the address, an optional coordinate row and each info entry, then wires the tap actions. Tapping
 * the coordinate copies it to the clipboard, tapping a Phone entry places a call, and the close
 * button ends the activity.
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
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renronix.AppApplication;
import com.renronix.R;
import com.renronix.adapters.SavedPlaceDetailAdapter;
import com.renronix.models.Info;
import com.renronix.models.Place;
import com.renronix.utils.RealmUtils;
import com.renronix.utils.Utils;

import java.util.List;

import timber.log.Timber;

public class SavedPlaceDetailActivity extends AppCompatActivity {
    private static final String EXTRA_PLACE_ID = "extra_place_id";

    private Place place;

    public static void open(Context context, int place_id) {
        Intent intent = new Intent(context, SavedPlaceDetailActivity.class);
        intent.putExtra(EXTRA_PLACE_ID, place_id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_place_detail);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        ImageView closeButton = findViewById(R.id.image_close);

        // An absent extra reads as 0 and goes to the lookup like any other id; a null result shows
        // a toast and ends the activity.
        int id = getIntent().getIntExtra(EXTRA_PLACE_ID, 0);
        place = RealmUtils.getPlaceFromId(id);

        if (place == null) {
            Utils.INSTANCE.showToastWithStatus(this, "Unable to load data.");
            finish();
            return;
        }

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        // Rows appear in the list in the order they are added below.
        SavedPlaceDetailAdapter adapter = new SavedPlaceDetailAdapter(this);
        recyclerView.setAdapter(adapter);

        adapter.addHeaderModel(place);
        adapter.addRowModel("Address", place.getAddress());

        // If the place has no coordinate, the row is left out and so is its copy action.
        if (place.getCoordinate() != null) {
            adapter.addRowModel("Coordinate", place.getCoordinate().getDisplayString(), (v -> {
                copyCoordinate();
            }));
        }

        List<Info> infoModel = place.getInfos();

        if (infoModel != null) {
            for (Info info : infoModel) {
                // Only an info whose title is exactly "Phone" gets a tap handler; every other
                // entry is added as a plain row.
                if (info.title.equals("Phone")) {
                    Timber.d("Phone");
                    adapter.addInfoModel(info, (v -> {
                        callPhoneNumber(info.details);
                    }));
                    continue;
                }

                adapter.addInfoModel(info);
            }
        }

        closeButton.setOnClickListener(v -> pushCloseButton());
    }

    public void pushCloseButton() {
        finish();
    }

    private void callPhoneNumber(String phoneNumber) {
        // Only the text before the first comma is dialled, so details "111,222" give "tel:111".
        // ACTION_CALL dials straight away, so the call starts only when CALL_PHONE is granted;
        // otherwise the tap is silently ignored.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber.split(",")[0]));
        if (ActivityCompat.checkSelfPermission(AppApplication.getContext(), permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        startActivity(intent);
    }

    private void copyCoordinate() {
        if (place.getCoordinate() != null) {
            ClipboardManager clipboard = (ClipboardManager) AppApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The copied text separates latitude and longitude with a comma and a space, so 1.5
            // and 2.25 become "1.5, 2.25".
            ClipData clip = ClipData.newPlainText("Text Label", place.getCoordinate().getLatitude() + ", " + place.getCoordinate().getLongitude());
            clipboard.setPrimaryClip(clip);

            Utils.INSTANCE.showToastWithStatus("Coordinate copied!");
        }
    }
}
