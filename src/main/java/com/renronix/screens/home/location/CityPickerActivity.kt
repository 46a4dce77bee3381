/*
 * Shows a searchable list of cities for one state and stores the city the user taps as the
 * selected one. open starts the screen with the state name as an extra. onCreate builds the
 * adapter over mCityArray, requests the full list, and then reruns the request on each query
 * change, filtering names on the device. The initial load and every search share searchSeq, so
 * only the newest request's response may rebuild mCityTempArray and mCityArray. Those lists are
 * sorted and given a leading "All in" row before the adapter is notified, and tapping a row saves
 * it through UserSettings and finishes after a short delay.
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
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.android.volley.Response
import com.renronix.R
import com.renronix.models.City
import com.renronix.networking.ExploreAPI
import com.renronix.screens.MainActivity
import com.renronix.utils.SearchUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import java.util.Collections
import kotlinx.android.synthetic.main.activity_city_picker.*
import timber.log.Timber

class CityPickerActivity : AppCompatActivity(), Toolbar.OnMenuItemClickListener, Comparator<City> {

    companion object {
        /**
         * The state name travels under the "state_name" key, which onCreate reads back and
         * requires to be non-null.
         */
        fun open(activity: Activity, stateName: String) {
            val intent = Intent(activity, CityPickerActivity::class.java)
            intent.putExtra("state_name", stateName)
            activity.startActivity(intent)
        }
    }


    private lateinit var mActivity: Activity
    private var mAdapter: CityAdapter? = null
    private var stateName: String? = null
    /**
     * Rows the adapter shows: the "All in" entry followed by the sorted results. The adapter holds
     * this same list, so it is changed in place rather than replaced.
     */
    private val mCityArray = ArrayList<City>()
    /**
     * Scratch list that is cleared and refilled on each accepted response before being copied into
     * mCityArray.
     */
    private val mCityTempArray = ArrayList<City>()
    /**
     * Counter for stale-response checks: each search increments it, and each callback compares it
     * with the value it captured, so a response from an older request is dropped.
     */
    private var searchSeq = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city_picker)
        stateName = intent.getStringExtra("state_name")
        mActivity = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.primary)
        }
        mToolbar.inflateMenu(R.menu.menu_location_picker)
        mToolbar.setOnMenuItemClickListener(this)
        stateTextView.text = stateName
        // The adapter must exist before fetchCity so that the response can notify it. stateName!!
        // throws if the activity was started without the extra.
        mAdapter = CityAdapter(mActivity, this, stateName!!, mCityArray)
        listView.adapter = mAdapter
        fetchCity()
        // When the search box regains focus with text already in it, the search is rerun with that
        // text.
        searchCityViewKeyword.setOnQueryTextFocusChangeListener { v, hasFocus ->
            if (searchCityViewKeyword.query.toString().isNotEmpty() && hasFocus) {
                searchCity(searchCityViewKeyword.query.toString().capitalize())
            }
        }

        searchCityViewKeyword.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                Timber.d("onQueryTextSubmit %s", query)
                SearchUtils.saveSearchKeyword(query)
                searchCity(query.capitalize())
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Runs on every keystroke. An empty string still matches every name because
                // contains("") is true, so clearing the box restores the full list.
                searchCity(newText.capitalize())
                // Returning false leaves the SearchView's default handling in place, while submit
                // returns true after saving the keyword.
                return false
            }
        })
    }

    private fun fetchCity() {
        // Takes the current counter without incrementing it, so any search started before this
        // response arrives makes the response stale.
        val seq = searchSeq
        if (UserSettings.getSelectedCountryCode() != "JP") {
            // Outside JP the list comes from GetCityList, which takes no state argument.
            ExploreAPI.GetCityList(Response.Listener { response ->
                val citiesArray = response.getJSONArray("array")
                if (citiesArray == null || seq != searchSeq) {
                    return@Listener
                } else {
                    mCityTempArray.clear()
                    val len = citiesArray.length()
                    for (i in 0 until len) {
                        val cityJson = citiesArray.getJSONObject(i)
                        // Missing keys fall back to an empty name and a count of 0.
                        val cityName = cityJson.optString("city", "")
                        val cityCount = cityJson.optInt("venue_count")
                        mCityTempArray.add(City(cityName, cityCount))
                    }
                    // The list is sorted before addAllText runs, so the "All in" row is not part
                    // of the sort.
                    Collections.sort(mCityTempArray, this)
                    addAllText()
                    mAdapter?.notifyDataSetChanged()
                }

            }, Response.ErrorListener { error ->
                Timber.e(error, "City list request failed")
                // A failed initial load shows a toast and leaves the list empty.
                Utils.showToastWithStatus(mActivity, "Could not load the city list")
            }).start()
        } else {
            // For JP the request is scoped to the selected state id. The fields read are "name"
            // and "id", and the id is passed as the City's second argument.
            ExploreAPI.GetJPCityList(UserSettings.getSelectedStateId().toString(), Response.Listener { response ->
                val citiesArray = response.getJSONArray("array")
                if (citiesArray == null || seq != searchSeq) {
                    return@Listener
                } else {
                    mCityTempArray.clear()
                    val len = citiesArray.length()
                    for (i in 0 until len) {
                        val cityJson = citiesArray.getJSONObject(i)
                        val cityName = cityJson.optString("name", "")
                        val cityCount = cityJson.optInt("id")
                        mCityTempArray.add(City(cityName, cityCount))
                    }
                    Collections.sort(mCityTempArray, this)
                    addAllText()
                    mAdapter?.notifyDataSetChanged()
                }

            }, Response.ErrorListener { error ->
                Timber.e(error, "City list request failed")
                Utils.showToastWithStatus(mActivity, "Could not load the city list")
            }).start()
        }
    }

    private fun searchCity(keyword: String) {
        // Pre-incrementing makes this request the newest one, so results of any earlier fetch or
        // search then fail the seq check.
        val seq = ++searchSeq
        // The full list is downloaded again for every query, and the keyword is applied only to
        // the returned names.
        if (UserSettings.getSelectedCountryCode() != "JP") {
            ExploreAPI.GetCityList(Response.Listener { response ->
                val citiesArray = response.getJSONArray("array")
                if (citiesArray == null || seq != searchSeq) {
                    return@Listener
                } else {
                    mCityTempArray.clear()
                    val len = citiesArray.length()
                    for (i in 0 until len) {
                        val cityJson = citiesArray.getJSONObject(i)
                        val cityName = cityJson.optString("city", "")
                        val cityCount = cityJson.optInt("venue_count")
                        // Matching ignores case, so a typed "osa" matches both "Osaka" and
                        // "Higashiosaka".
                        if (cityName.contains(keyword, ignoreCase = true)) {
                            mCityTempArray.add(City(cityName, cityCount))
                        }
                    }
                    Collections.sort(mCityTempArray, this)
                    addAllText()
                    mAdapter?.notifyDataSetChanged()
                }

            }, Response.ErrorListener { }).start()
        } else {
            ExploreAPI.GetJPCityList(UserSettings.getSelectedStateId().toString(), Response.Listener { response ->
                val citiesArray = response.getJSONArray("array")
                if (citiesArray == null || seq != searchSeq) {
                    return@Listener
                } else {
                    mCityTempArray.clear()
                    val len = citiesArray.length()
                    for (i in 0 until len) {
                        val cityJson = citiesArray.getJSONObject(i)
                        val cityName = cityJson.optString("name", "")
                        val cityCount = cityJson.optInt("id")
                        if (cityName.contains(keyword, ignoreCase = true)) {
                            mCityTempArray.add(City(cityName, cityCount))
                        }
                    }
                    Collections.sort(mCityTempArray, this)
                    addAllText()
                    mAdapter?.notifyDataSetChanged()
                }

            }, Response.ErrorListener { }).start()
        }
    }

    /**
     * Rebuilds the visible list with the "All in <state>" row first, so it stays at position 0
     * however the results sort. With no results, the list holds only that row.
     */
    private fun addAllText() {
        mCityArray.clear()
        mCityArray.add(City("All in $stateName", 0))
        for (i in mCityTempArray.indices) {
            mCityArray.add(mCityTempArray[i])
        }
    }

    /**
     * Orders by name with String.compareTo, which is case-sensitive: "Zama" sorts before "abiko"
     * because uppercase letters come first.
     */
    override fun compare(cityA: City, cityB: City): Int {
        return cityA.name.compareTo(cityB.name)
    }


    /**
     * Only item_cancel is handled here, and it closes the picker. Other ids go to
     * onOptionsItemSelected.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_cancel -> {
                this.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Backed by the activity's mCityArray. Resource 0 is passed because getView inflates its own
     * layout, and state is kept so a click can recognise the "All in" row.
     */
    class CityAdapter(mActivity: Activity, context: Context, mState: String, cities: ArrayList<City>) : ArrayAdapter<City>(context, 0, cities) {

        val activity = mActivity
        val state = mState

        // ViewHolder
        class ViewHolder(internal var backgroundView: View) {
            /**
             * Lookups run once per inflated row, and the holder is kept in the view's tag so that
             * recycled rows skip them.
             */
            val titleTextView: TextView = backgroundView.findViewById<TextView>(R.id.text_title)
            val countryImageView: ImageView = backgroundView.findViewById<ImageView>(R.id.image_country)
            val buttonDisclose: ImageView = backgroundView.findViewById<ImageView>(R.id.disclosure_button)
            val buttonCheck: ImageView = backgroundView.findViewById<ImageView>(R.id.check_button)
        }


        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Get data item for that position
            val item = getItem(position)!!

            // Check if an existing view is being reused, other wise create a new one from layout xml
            var viewHolder: ViewHolder
            var cityView: View? = convertView

            // A null convertView means no row is available to recycle, so a new one is inflated
            // and tagged.
            if (cityView == null) {
                cityView = LayoutInflater.from(context).inflate(R.layout.item_location_picker, parent, false)
                viewHolder = ViewHolder(cityView)
                cityView.tag = viewHolder
            } else {
                viewHolder = cityView.tag as ViewHolder
            }

            // Created in getView on the main thread, so the no-argument Handler posts back to that
            // thread's looper.
            val handler = Handler()
            // These two icons are hidden on every bind because a recycled row may still show them
            // from a previous item.
            viewHolder.countryImageView.visibility = View.GONE
            viewHolder.buttonDisclose.visibility = View.GONE
            viewHolder.titleTextView.text = item.name

            // The tap switches to the check icon at once and saves the choice 300 ms later, so the
            // check is visible before the activity finishes.
            viewHolder.backgroundView.setOnClickListener {
                viewHolder.buttonDisclose.visibility = View.GONE
                viewHolder.buttonCheck.visibility = View.VISIBLE
                // The synthetic first row is recognised by its name, and choosing it stores "none"
                // as the city.
                if (item.name == "All in " + state) {
                    handler.postDelayed({
                        UserSettings.setSelectedCity("none")
                        MainActivity.newIntent(context)
                        activity.finish()
                    }, 300)
                } else {
                    handler.postDelayed({
                        UserSettings.setSelectedCity(item.name)
                        // The city id is stored only for JP. item.id!! throws if the item has no
                        // id.
                        if (UserSettings.getSelectedCountryCode() == "JP") {
                            UserSettings.setSelectedCityId(item.id!!)
                        }
                        MainActivity.newIntent(context)
                        activity.finish()
                    }, 300)
                }
            }


            // Return the completed view to render on screen
            return cityView!!
        }
    }
}
