/*
 * Shows a fixed list of countries, lets the user pick one, saves its code and hands off to the
 * state picker. On create, country names come from a Base64 string resource decoded into JSON and
 * looked up by a fixed set of codes. The list is filled before the adapter is attached, so no
 * change notification is needed. The nested adapter binds each country to a recycled row. On the
 * first tap it marks the row, then after a short delay saves the code, opens StatePickerActivity
 * and finishes this screen. Back and the cancel menu item both close the screen, returning to
 * MainActivity when nothing lies beneath it in the task.
 */
package com.renronix.screens.home.location

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renronix.R
import com.renronix.models.Country
import com.renronix.screens.MainActivity
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import java.io.IOException
import java.util.Locale
import org.json.JSONObject

class LocationPickerActivity : AppCompatActivity() {

    companion object {
        fun open(activity: Activity) {
            val intent = Intent(activity, LocationPickerActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private lateinit var mActivity: Activity
    /**
     * mCountries holds every loaded country, while mFilteredCountries is the list the adapter
     * actually displays; at present it receives all of mCountries.
     */
    private val mCountries = ArrayList<Country>()
    private val mFilteredCountries = ArrayList<Country>()
    private lateinit var mAdapter: CountryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_picker)
        mActivity = this
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            title = "Select Location"
        }
        // Must run before the adapter is built, because the adapter reads mFilteredCountries
        // directly and nothing calls notifyDataSetChanged afterwards.
        getGlobalSupportCountries()
        mAdapter = CountryAdapter(mActivity, this, mFilteredCountries)
        val listView: ListView = findViewById(R.id.mListView)
        listView.adapter = mAdapter
    }

    /**
     * If decoding or JSON parsing throws, the exception is only printed and mFilteredCountries
     * stays empty, because it is filled only after the loop, so the list shows no rows.
     */
    private fun getGlobalSupportCountries() {
        try {
            val inputString = readFileAsString(this)
            val countryObject = JSONObject(inputString)
            // The list shows exactly these 13 codes in this order, whatever else the JSON
            // contains.
            val countryCodes = arrayOf("JP", "SG", "KR", "TH", "TW", "HK", "MY", "GB", "US", "AU", "NZ", "DE", "RU")
            for (code in countryCodes) {
                // optString yields an empty string for a code missing from the JSON, so that
                // country still appears, with a blank title.
                val name = countryObject.optString(code)
                val country = Country(code, name)
                mCountries.add(country)
            }
            mFilteredCountries.addAll(mCountries)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Country names are kept as Base64-encoded JSON in a string resource
    @Throws(IOException::class)
    private fun readFileAsString(context: Context): String {
        val bytes: ByteArray = Base64.decode(context.resources.getString(R.string.countries), Base64.DEFAULT)
        return String(bytes, Charsets.UTF_8)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_location_picker, menu)
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // When this activity is the only one in its task, MainActivity is started so the user
        // lands back in the app instead of leaving it.
        if (isTaskRoot) {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        } else {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_cancel -> {
                // Cancelling closes the picker the same way the back button does, including the
                // MainActivity fallback when this is the task root.
                if (isTaskRoot) {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                } else {
                    finish()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    class CountryAdapter(mActivity: Activity, context: Context, countries: ArrayList<Country>) :
        ArrayAdapter<Country>(context, 0, countries) {

        val activity: Activity = mActivity
        /**
         * Set on the first tap and never cleared, so later taps on any row of this adapter are
         * ignored while the delayed hand-off is pending.
         */
        private var selectionPending = false

        /**
         * Caches the row's child views so findViewById runs once per inflated row rather than on
         * every bind.
         */
        class ViewHolder (internal var backgroundView: View) {
            val titleTextView: TextView = backgroundView.findViewById(R.id.text_title)
            val countryImageView: ImageView = backgroundView.findViewById(R.id.image_country)
            val buttonDisclose: ImageView = backgroundView.findViewById(R.id.disclosure_button)
            val buttonCheck: ImageView = backgroundView.findViewById(R.id.check_button)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)!!
            var mView: View
            var viewHolder: ViewHolder
            // A recycled row already carries its ViewHolder in its tag, so only new rows are
            // inflated.
            if (convertView == null) {
                mView = LayoutInflater.from(context).inflate(R.layout.item_location_picker, parent, false)
                viewHolder = ViewHolder(mView)
                mView.tag = viewHolder
            } else {
                mView = convertView
                viewHolder = convertView.tag as ViewHolder
            }

            // Handler() with no arguments binds to the calling thread's looper, here the UI
            // thread, so the delayed block also runs on it.
            val holderHandler = Handler()
            viewHolder.countryImageView.visibility = View.VISIBLE
            viewHolder.buttonDisclose.visibility = View.VISIBLE
            viewHolder.titleTextView.text = item.name
            viewHolder.backgroundView.setOnClickListener {
                if (selectionPending) return@setOnClickListener
                selectionPending = true
                viewHolder.buttonDisclose.visibility = View.GONE
                viewHolder.buttonCheck.visibility = View.VISIBLE
                // Short delay so the check mark is visible before moving on
                holderHandler.postDelayed({
                    // The code is saved before the state picker opens, and this picker then
                    // finishes, so Back from the state picker does not return here.
                    UserSettings.setSelectedCountryCode(item.code)
                    StatePickerActivity.open(activity, item.name, item.code)
                    (context as Activity).finish()
                }, 300)
            }
            // For code "GB" this builds "flag_gb"; Locale.ENGLISH keeps the lowercasing
            // independent of the device locale.
            val imageResName = "flag_" + item.code.toLowerCase(Locale.ENGLISH)
            viewHolder.countryImageView.setImageResource(Utils.getResourceId(imageResName))
            return mView
        }
    }
}
