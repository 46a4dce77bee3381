/*
 * Text typed into locationEditText is fed to the PlaceAutocompleteAdapter's filter after every
 * change, and the adapter reports back through this activity's PlaceAutocompleteListener
 * callbacks, which swap the list and the status text. Tapping a suggestion hides the keyboard and
 * looks the place up by id through the Places compat GeoDataClient; success sets the result intent
 * and finishes, and failure only shows a toast. mAdapter is created in onCreate and read by the
 * text watcher and the click listener.
 */
package com.renronix.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.android.libraries.places.compat.Places
import com.renronix.R
import com.renronix.adapters.PlaceAutocompleteAdapter
import com.renronix.listeners.PlaceAutocompleteListener
import com.renronix.utils.Utils

import kotlinx.android.synthetic.main.activity_search_location.*

/**
 * Place picker for the add-place forms. The typed text is autocompleted; picking a suggestion
 * looks up its position and returns data_place_id, data_place_name, data_place_latitude and
 * data_place_longitude (doubles) with RESULT_OK. Going back returns no data.
 */
class SearchLocationActivity : AppCompatActivity(), PlaceAutocompleteListener {

    private var mAdapter: PlaceAutocompleteAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_location)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = "Search Location"
        }

        // This activity is passed as the PlaceAutocompleteListener, so the adapter's results drive
        // successGettingPlaceAutoCompleteResults and placeAutoCompleteResultIsEmpty below.
        mAdapter = PlaceAutocompleteAdapter(this, null, null, this)
        locationListView.adapter = mAdapter

        locationEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Filtering runs on every edit, deletions included; what an empty query shows is
                // left to the adapter's filter.
                mAdapter?.filter?.filter(s.toString())
            }
        })

        locationListView.setOnItemClickListener { _, _, position, _ ->
            val item = mAdapter?.getItem(position) ?: return@setOnItemClickListener
            Utils.hideKeyboard(this)
            // Only the suggestion's placeId is carried into the lookup; name and coordinates come
            // from the lookup result, not from the suggestion row.
            fetchPlace(item.placeId)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Only the first place of the lookup is used. A failed lookup leaves the screen open.
     */
    private fun fetchPlace(placeId: String) {
        // The lookup is asynchronous; the listener runs once with either a successful or a failed
        // task, and nothing is shown while it is pending.
        Places.getGeoDataClient(this, null).getPlaceById(placeId).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val places = task.result!!
                val place = places.get(0)
                val intent = Intent()
                intent.putExtra("data_place_id", placeId)
                intent.putExtra("data_place_name", place.getName().toString())
                intent.putExtra("data_place_latitude", place.getLatLng().latitude)
                intent.putExtra("data_place_longitude", place.getLatLng().longitude)
                // The name and coordinates are read into the intent before the buffer is released,
                // since buffer entries should not be used after release.
                places.release()
                // The result must be set before finish so the caller's onActivityResult receives
                // RESULT_OK with these extras.
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                Utils.showToastWithStatus("Error getting place details, please try again.")
            }
        }
    }

    override fun successGettingPlaceAutoCompleteResults() {
        // The two callbacks keep exactly one of the list and the status text visible.
        statusTextView.visibility = View.GONE
        locationListView.visibility = View.VISIBLE
    }

    override fun placeAutoCompleteResultIsEmpty() {
        locationListView.visibility = View.GONE
        statusTextView.visibility = View.VISIBLE
    }
}
