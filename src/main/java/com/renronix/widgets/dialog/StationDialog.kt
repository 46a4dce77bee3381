/*
 * Lets the user pick a station from a searchable, name-sorted list shown in a dialog. openDialog
 * creates the fragment, sets the listener, shows it and then posts the station list as a sticky
 * EventBus event. onCreateDialog removes that event and copies its stations, or parses a bundled
 * JSON asset when none were given. mStations holds the full sorted list, and mFilteredStations,
 * which backs the adapter, holds the current search result. Each query change rebuilds that result
 * from mStations, and tapping a row dismisses the dialog before handing the station to the
 * listener.
 */
package com.renronix.widgets.dialog

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.renronix.R
import com.renronix.models.Station
import com.renronix.viewmodels.NewBaseEpoxyHolder
import java.io.IOException
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException

/**
 * Station Dialog to select Stations
 */

class StationDialog : DialogFragment(), Comparator<Station>, SearchView.OnQueryTextListener,
    AbsListView.OnScrollListener {

    /**
     * Wrapper type used as the sticky event's key, so removeStickyEvent in onCreateDialog picks up
     * only lists posted by openDialog; the init block copies the caller's list into its own.
     */
    private class Stations(stations: ArrayList<Station>) {
        val stations = ArrayList<Station>()

        init {
            for (station in stations) {
                this.stations.add(station)
            }
        }
    }

    var mTitleTextView: TextView? = null
    /**
     * Full station list, sorted by name; search always filters from here.
     */
    private var mStations = ArrayList<Station>()
    /**
     * Backing list of the adapter; it is cleared and refilled in place so the adapter keeps the
     * same reference.
     */
    private val mFilteredStations = ArrayList<Station>()
    private var mAdapter: StationAdapter? = null
    private var listener: Listener? = null
    var mListView: ListView? = null
    private var mSearchView: androidx.appcompat.widget.SearchView? = null

    interface Listener {
        fun onSelectStation(station: Station?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored with a rebuilt screen, the dialog has no listener or stations, so it closes and
        // the station button opens a new one.
        if (listener == null) {
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_station, null)
        mTitleTextView = contentView.findViewById(R.id.text_title)
        mListView = contentView.findViewById(R.id.list_view)
        mSearchView = contentView.findViewById(R.id.search_view)

        val dialog = super.onCreateDialog(savedInstanceState)

        // Removing rather than just reading the sticky event stops a later dialog from picking up
        // this list again.
        val stations = EventBus.getDefault().removeStickyEvent(Stations::class.java)
        if (stations != null) {
            mStations.clear()
            mStations.addAll(stations.stations)
        }

        mTitleTextView?.text = "Stations in Japan"
        populateStations(mStations)

        mAdapter = StationAdapter(activity, mFilteredStations)
        mListView?.setOnScrollListener(this)
        mListView?.adapter = mAdapter
        mSearchView?.setOnQueryTextListener(this)


        // The no-title feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(true)

        return dialog
    }

    fun setListener(stationSelectInterface: Listener) {
        listener = stationSelectInterface
    }

    /**
     * A non-empty list is sorted with compare and copied into the filtered list. An empty one
     * makes the dialog load and sort the stations from the asset into mStations instead.
     * mFilteredStations is appended to, not cleared, here.
     */
    private fun populateStations(stations: ArrayList<Station>) {
        if (stations.size != 0) {
            Collections.sort(stations, this)
            mFilteredStations.addAll(stations)
        } else {
            try {
                // Each array element is turned into a Station through its JSONObject constructor.
                val jsonStations = JSONArray(loadJSONFromAsset())
                val len = jsonStations.length()
                for (i in 0 until len) {
                    val jsonStation = jsonStations.getJSONObject(i)
                    val station = Station(jsonStation)
                    mStations.add(station)
                }
                Collections.sort(mStations, this)
                mFilteredStations.addAll(mStations)
            } catch (e: JSONException) {
                e.printStackTrace()
                val dialog = dialog
                if (dialog != null && dialog.isShowing) {
                    dialog.dismiss()
                }
            }

        }
    }

    /**
     * Load stations from asset
     */
    private fun loadJSONFromAsset(): String? {
        // Reads the whole asset into one byte buffer and decodes it as UTF-8; on IOException it
        // logs the error and returns null.
        val json: String
        try {
            val inputStream = activity.assets.open("japanStations.json")
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            json = String(buffer, charset("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return json
    }

    /**
     * Any state above idle, whether a touch scroll or a fling, clears the search view's focus so
     * the query field stops holding focus while the list moves.
     */
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        if (scrollState > AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (mSearchView != null) {
                mSearchView!!.clearFocus()
            }
        }
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}


    /**
     * Returning false leaves submission to SearchView's default handling; filtering already
     * happens on every change.
     */
    override fun onQueryTextSubmit(s: String): Boolean {
        return false
    }

    /**
     * Trims characters at or below a space from both ends before searching. For example, "  ab "
     * gives first = 2 and, after one step from the end, last = 3, so "ab" is searched. An
     * all-blank query ends with first = last + 1, which yields "" and matches every station.
     */
    override fun onQueryTextChange(s: String): Boolean {
        var first = 0
        var last = s.length - 1
        var startedTrimmingFromEnd = false

        // Trim leading whitespace first, then trailing whitespace
        while (first <= last) {
            val isWhitespace = s[if (startedTrimmingFromEnd) last else first] <= ' '
            if (!startedTrimmingFromEnd) {
                if (!isWhitespace) {
                    startedTrimmingFromEnd = true
                } else {
                    first++
                }
            } else {
                if (!isWhitespace) {
                    break
                }
                last--
            }
        }
        val trimmed = s.subSequence(first, last + 1).toString()
        startSearch(trimmed)
        return false
    }

    /**
     * Orders by name with String's natural, case-sensitive ordering.
     */
    override fun compare(o1: Station, o2: Station): Int {
        return o1.name.compareTo(o2.name)
    }

    /**
     * The English name is matched case-insensitively, while the hiragana and kanji names are
     * matched as typed. The else-if chain adds each station at most once, and the list keeps
     * mStations' sorted order.
     */
    private fun startSearch(s: String){
        mFilteredStations.clear()

        for (station in mStations) {
            if (station.name.toLowerCase(Locale.ENGLISH).contains(s.toLowerCase(Locale.ENGLISH))) {
                mFilteredStations.add(station)
            } else if (station.hiraganaName.contains(s)) {
                mFilteredStations.add(station)
            } else if (station.kanjiName.contains(s)) {
                mFilteredStations.add(station)
            }
        }
        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        val dialog = dialog
        // For a retained instance, clearing the dismiss message keeps the dialog's teardown during
        // view destruction from sending a dismiss.
        if (dialog != null && retainInstance)
            dialog.setDismissMessage(null)
        super.onDestroyView()
    }

    inner class StationAdapter(context: Context, places: ArrayList<Station>) :
        ArrayAdapter<Station>(context, 0, places) {

        /**
         * Reuses convertView when given and keeps its ViewHolder in the view tag, so findViewById
         * runs only when a row is first inflated.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Get the data item for this position
            val item = getItem(position)
            // Check if an existing view is being reused, otherwise inflate the view
            val viewHolder: ViewHolder
            val view: View

            if (convertView == null) {
                view = LayoutInflater.from(context)
                    .inflate(R.layout.item_station, parent, false)
                viewHolder = ViewHolder(view)
                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = convertView.tag as ViewHolder
            }

            viewHolder.titleTextView.text = item.name
            // With a hiragana name the details read kanji then hiragana in parentheses, e.g.
            // "X(y)"; otherwise they show the kanji name alone.
            if (item.hiraganaName.length > 0) {
                viewHolder.titleTextDetails.text = "${item.kanjiName}(${item.hiraganaName})"
            } else {
                viewHolder.titleTextDetails.text = item.kanjiName
            }

            // The listener is set again on every bind, so a recycled row reports the station it
            // currently shows; the dialog is dismissed before the callback runs.
            viewHolder.backgroundView.setOnClickListener {
                if (listener != null) {
                    val dialog = dialog
                    if (dialog != null && dialog.isShowing) {
                        dialog.dismiss()
                    }
                    if (listener != null) {
                        listener!!.onSelectStation(item)
                    }
                }
            }


            // Return the completed view to render on screen
            return view
        }

        /**
         * Holds the row's views, looked up once when the row is inflated.
         */
        inner class ViewHolder constructor(view: View): NewBaseEpoxyHolder() {
            val backgroundView:RelativeLayout = view.findViewById(R.id.background)
            val titleTextView: TextView = view.findViewById(R.id.text_item_title)
            val titleTextDetails: TextView = view.findViewById(R.id.text_item_details)
        }
    }

    companion object {

        /**
         * The station list must not be passed through the arguments; it travels in the sticky
         * event instead.
         */
        fun openDialog(activity: Activity, stations: ArrayList<Station>, listener: Listener): StationDialog {
            val stationDialog = StationDialog()
            stationDialog.isCancelable = true
            stationDialog.setListener(listener)
            stationDialog.show(activity.fragmentManager, null)
            // show only schedules the fragment transaction, so this event is already posted by the
            // time onCreateDialog reads it.
            EventBus.getDefault().postSticky(Stations(stations))

            return stationDialog
        }

    }
}
