/*
 * Shows a searchable list of states for one country and saves the user's choice before moving to
 * city selection or back to the main screen. On creation it loads every state from the state-list
 * or Japan-specific endpoint, chosen by the saved country code. Each search query reloads from the
 * same endpoint and filters by substring. Both paths fill a temporary list, then rebuild the
 * adapter's backing list with an "All in <country>" entry first. A shared sequence counter drops
 * responses that arrive after a newer search has started.
 */
package com.renronix.screens.home.location

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import com.android.volley.Response
import com.renronix.R
import com.renronix.models.State
import com.renronix.networking.ExploreAPI
import com.renronix.screens.MainActivity
import com.renronix.utils.SearchUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import java.util.Collections
import java.util.Locale

import kotlinx.android.synthetic.main.activity_state_picker.*

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Doubles as the toolbar menu listener and as the name comparator used to sort non-Japanese
 * results.
 */
class StatePickerActivity : AppCompatActivity(), Toolbar.OnMenuItemClickListener,
    Comparator<State> {

    /**
     * Wraps mStateArray, so rebuilding that list and calling notifyDataSetChanged updates the rows
     * on screen.
     */
    private var mAdapter: StateAdapter? = null
    private var countryName: String? = null
    private var countryCode: String? = null
    private val mStateArray = ArrayList<State>()
    /**
     * Holds the states parsed from the latest accepted response, before addAllText copies them
     * behind the "All in" entry.
     */
    private val mStateTempArray = ArrayList<State>()
    private lateinit var mActivity: Activity
    /**
     * Request token: each search bumps it, and a response is applied only if its captured value
     * still equals the current one.
     */
    private var searchSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_state_picker)

        // Both extras are put by open. countryCode is dereferenced with !! below, so starting this
        // screen without it throws.
        countryName = intent.getStringExtra("country_name")
        countryCode = intent.getStringExtra("country_code")

        mActivity = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = this.getWindow()
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = this.resources.getColor(R.color.primary)
        }

        countryTextView.text = countryName
        // Builds the flag drawable name from the lower-cased code, e.g. "US" gives "flag_us".
        val drawableStr = "flag_${countryCode!!.lowercase(Locale.ENGLISH)}"
        countryFlagImage.setImageResource(Utils.getResourceId(drawableStr))
        mToolbar.inflateMenu(R.menu.menu_location_picker)
        mToolbar.setOnMenuItemClickListener(this)
        mAdapter = StateAdapter(mActivity, this, countryName!!, mStateArray)
        listView.adapter = mAdapter
        // Starts the initial unfiltered load; the search listeners below replace its results.
        fetchState()

        // Gaining focus with text already in the box runs that query again.
        searchStateViewKeyword.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (searchStateViewKeyword.query.toString().isNotEmpty() && hasFocus) {
                searchState(searchStateViewKeyword.query.toString().capitalize())
            }
        }
        searchStateViewKeyword.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                Timber.d("onQueryTextSubmit %s", query)
                // Only submitted queries are saved as search keywords, not each keystroke.
                SearchUtils.saveSearchKeyword(query)
                searchState(query.capitalize())
                // Returning true marks the submit as handled; onQueryTextChange returns false and
                // leaves default handling in place.
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                searchState(newText.capitalize())
                return false
            }
        })
    }

    companion object {
        /**
         * Starts the picker with the extras that onCreate reads back under the same keys.
         */
        fun open(activity: Activity, countryName: String, countryCode: String) {
            val intent = Intent(activity, StatePickerActivity::class.java)
            intent.putExtra("country_name", countryName)
            intent.putExtra("country_code", countryCode)
            activity.startActivity(intent)
        }
    }

    /**
     * Orders by plain String.compareTo, so the sort is case-sensitive.
     */
    override fun compare(stateA: State, stateB: State): Int {
        return stateA.name.compareTo(stateB.name)
    }

    /**
     * Queries the server again on every call and filters the response locally. Example: fetchState
     * captured 0, typing "t" makes searchSeq 1, and "te" makes it 2. A late reply for 0 or 1 then
     * fails the seq check and is ignored.
     */
    private fun searchState(q: String) {
        val seq = ++searchSeq
        // The endpoint follows the saved country code, not the countryCode extra.
        val request = if (UserSettings.getSelectedCountryCode() != "JP") {
            ExploreAPI.GetStateList(Response.Listener { response ->
                val jsonArr: JSONArray? = response.getJSONArray("array")
                // A null array or a stale sequence leaves the current list unchanged. The error
                // listener is empty, so a failed request also changes nothing.
                if (jsonArr != null && seq == searchSeq) {
                    mStateTempArray.clear()
                    val count: Int = jsonArr.length()
                    for (i in 0 until count) {
                        val jsonObj: JSONObject = jsonArr.getJSONObject(i)
                        val state = jsonObj.optString("state", "")
                        val placeCount = jsonObj.optInt("place_count", 0)
                        // The match ignores case, so "tex" and "exa" both match "Texas". An empty
                        // query matches every state.
                        if (state.contains(q, ignoreCase = true)) {
                            mStateTempArray.add(State(state, placeCount))
                        }
                    }
                    // Only this branch sorts, so Japanese results keep the order the server
                    // returned.
                    Collections.sort(mStateTempArray, this)
                    addAllText()
                    mAdapter?.notifyDataSetChanged()
                }
            }, {

            })
        } else {
            // For Japan the "id" value is kept in the State's place count slot
            ExploreAPI.GetJPStateList(Response.Listener { response ->
                val jsonArr: JSONArray? = response.getJSONArray("array")
                if (jsonArr != null && seq == searchSeq) {
                    mStateTempArray.clear()
                    val count: Int = jsonArr.length()
                    for (i in 0 until count) {
                        val jsonObj: JSONObject = jsonArr.getJSONObject(i)
                        val state = jsonObj.optString("name", "")
                        val placeCount = jsonObj.optInt("id", 0)
                        if (state.contains(q, ignoreCase = true)) {
                            mStateTempArray.add(State(state, placeCount))
                        }
                    }
                    addAllText()
                    mAdapter?.notifyDataSetChanged()
                }
            }, {

            })
        }
        // Each branch only builds its request; nothing is sent until this call.
        request.start()
    }

    /**
     * Loads the full list without filtering. It captures searchSeq without incrementing it, so any
     * search started before this reply arrives makes the reply stale.
     */
    private fun fetchState() {
        val seq = searchSeq
        val request = if (UserSettings.getSelectedCountryCode() != "JP") {
            ExploreAPI.GetStateList(Response.Listener { response ->
                val jsonArr: JSONArray? = response.getJSONArray("array")
                if (jsonArr != null && seq == searchSeq) {
                    mStateTempArray.clear()
                    val count: Int = jsonArr.length()
                    for (i in 0 until count) {
                        val jsonObj: JSONObject = jsonArr.getJSONObject(i)
                        val state = jsonObj.optString("state", "")
                        val placeCount = jsonObj.optInt("place_count", 0)
                        mStateTempArray.add(State(state, placeCount))
                    }
                    Collections.sort(mStateTempArray, this)
                    addAllText()
                    mAdapter?.notifyDataSetChanged()
                }
            }, {

            })
        } else {
            ExploreAPI.GetJPStateList(Response.Listener { response ->
                val jsonArr: JSONArray? = response.getJSONArray("array")
                if (jsonArr != null && seq == searchSeq) {
                    mStateTempArray.clear()
                    val count: Int = jsonArr.length()
                    for (i in 0 until count) {
                        val jsonObj: JSONObject = jsonArr.getJSONObject(i)
                        val state = jsonObj.optString("name", "")
                        val placeCount = jsonObj.optInt("id", 0)
                        mStateTempArray.add(State(state, placeCount))
                    }
                    addAllText()
                    mAdapter?.notifyDataSetChanged()
                }
            }, {

            })
        }
        request.start()
    }

    // Puts the "All in <country>" entry first, followed by the loaded states
    private fun addAllText() {
        mStateArray.clear()
        mStateArray.add(State("All in $countryName", 0))
        for (i in 0 until mStateTempArray.size) {
            mStateArray.add(mStateTempArray[i])
        }
    }

    /**
     * Only the cancel item is handled here; any other id goes to onOptionsItemSelected.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_cancel -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds rows from the shared state list. The "All in <country>" row is recognised by
     * comparing its text, so that label must match the one addAllText creates.
     */
    class StateAdapter(private val activity: Activity, context: Context, private val country: String, states: ArrayList<State>) :
        ArrayAdapter<State>(context, 0, states) {

        /**
         * Set by the first row tap and never cleared here, so later taps on any row of this
         * adapter are ignored.
         */
        private var selectionPending = false

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val areaItem: State = getItem(position)!!
            val viewHolder: ViewHolder
            val rootView: View
            // Reuses a recycled row and its cached ViewHolder, and inflates a new one only when
            // none is given.
            if (convertView == null) {
                rootView = LayoutInflater.from(context).inflate(R.layout.item_location_picker, parent, false)
                viewHolder = ViewHolder(rootView)
                rootView.tag = viewHolder
            } else {
                rootView = convertView
                viewHolder = convertView.tag as ViewHolder
            }
            viewHolder.titleTextView.text = areaItem.name
            val handler = Handler()
            // Visibility is set on every bind because a recycled row may keep what an earlier item
            // left.
            viewHolder.countryImageView.visibility = View.GONE
            if (viewHolder.titleTextView.text != "All in $country") {
                viewHolder.buttonDisclose.visibility = View.VISIBLE
            } else {
                viewHolder.buttonDisclose.visibility = View.GONE
            }
            viewHolder.backgroundView.setOnClickListener {
                if (selectionPending) return@setOnClickListener
                selectionPending = true
                // Swaps the disclosure icon for a check mark so the tap is shown during the 300 ms
                // delay before leaving.
                viewHolder.buttonDisclose.visibility = View.GONE
                viewHolder.buttonCheck.visibility = View.VISIBLE
                if (areaItem.name == "All in $country") {
                    handler.postDelayed(Runnable {
                        // Choosing the whole country stores "none" for both state and city before
                        // returning to the main screen.
                        UserSettings.setSelectedState("none")
                        UserSettings.setSelectedCity("none")
                        MainActivity.newIntent(context)
                        activity.finish()
                    }, 300)
                } else {
                    handler.postDelayed(Runnable {
                        UserSettings.setSelectedState(areaItem.name)
                        // Stores the state id only for Japan, taken from the State's place count.
                        if (UserSettings.getSelectedCountryCode() == "JP") {
                            UserSettings.setSelectedStateId(areaItem.placeCount)
                        }
                        // Opens city selection with the chosen state's name, then closes this
                        // picker.
                        CityPickerActivity.open(activity, areaItem.name)
                        (context as Activity).finish()
                    }, 300)
                }
            }
            return rootView
        }

        /**
         * Looks up the four child views once per inflated row so recycled rows skip findViewById.
         */
        class ViewHolder(internal var backgroundView: View) {
            val titleTextView: TextView = backgroundView.findViewById(R.id.text_title)
            val countryImageView: ImageView = backgroundView.findViewById(R.id.image_country)
            val buttonDisclose: ImageView = backgroundView.findViewById(R.id.disclosure_button)
            val buttonCheck: ImageView = backgroundView.findViewById(R.id.check_button)
        }
    }
}
