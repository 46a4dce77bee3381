/*
 * Shows a user's ranking points as a list row with two tappable areas, each opening a dialog. On
 * bind, the model wires the tap handlers, requests the latest point counts, and loads the user's
 * per-country points once into a shared list that feeds an adapter. The points dialog shows that
 * list with a running total, and the about dialog shows how many points each kind of contribution
 * earns. Both network calls run asynchronously, so each dialog may open before its data arrives
 * and shows whatever is loaded at that moment.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.android.volley.Response
import com.android.volley.VolleyError
import com.renronix.R
import com.renronix.models.Point
import com.renronix.models.PointCounts
import com.renronix.models.User
import com.renronix.networking.CommonAPI
import com.renronix.networking.UserAPI
import com.renronix.utils.LocationUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

/**
 * Binds to the layout given by getDefaultLayout; mActivity inflates and hosts the dialogs, and
 * user supplies the id sent with the per-country request.
 */
class MyRankingPointsDetailsViewModel(private val mActivity: Activity, private val user: User) : EpoxyModelWithHolder<MyRankingPointsDetailsViewModel.ViewHolder>() {

    /**
     * Backs every CountryAdapter built in bind; it stays empty until the first successful
     * response, and an empty list is what triggers a new request.
     */
    private val mPoints = ArrayList<Point>()
    private var mAdapter: CountryAdapter? = null
    /**
     * Recomputed from scratch on each successful response; until then the dialog shows "Total: 0
     * points".
     */
    private var totalPoints = 0
    /**
     * Holds the total label of the most recently opened points dialog, so a response that arrives
     * after the dialog opens can still update it.
     */
    private var totalPointTextView: TextView? = null

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_my_ranking_points_details
    }

    /**
     * The layouts are null-checked because the holder's findViewById results are nullable.
     */
    override fun bind(holder: ViewHolder) {
        val pointsLayout = holder.layoutPoints
        if (pointsLayout != null) {
            pointsLayout.setOnClickListener(View.OnClickListener {
                showPointsDetails()
            })
        }

        val aboutLayout = holder.layoutAbout
        if (aboutLayout != null) {
            aboutLayout.setOnClickListener(View.OnClickListener {
                showPointsAbout()
            })
        }

        // Requests the latest point counts on every bind.
        updatePointCounts()
        // Rebuilt on every bind over the same mPoints list, so the data survives while the adapter
        // instance changes.
        mAdapter = CountryAdapter(mActivity, mPoints)
        // Loads per-country points only while none are held, so later binds reuse the loaded list.
        if (mPoints.size == 0) {
            updateUserPointsByCountry()
        }
    }

    /**
     * Only reachable through the click listener set in bind, so mAdapter is already assigned when
     * this runs.
     */
    private fun showPointsDetails() {
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val inflater = mActivity.getLayoutInflater()
        val dialogView = inflater.inflate(R.layout.dialog_points_details, null)
        val closeLayout = dialogView.findViewById<View>(R.id.button_close) as LinearLayout

        val listView = dialogView.findViewById<View>(R.id.list_view) as ListView
        listView.adapter = mAdapter

        // If the earlier load failed or has not finished, this starts another request, and its
        // response fills the list this dialog already shows.
        if (mPoints.size == 0) {
            updateUserPointsByCountry()
        }

        // Stored in the field so that a later response can rewrite the total while the dialog is
        // open.
        totalPointTextView = dialogView.findViewById<View>(R.id.total_point) as TextView
        if (totalPointTextView != null) {
            totalPointTextView!!.text = "Total: $totalPoints points"
        }

        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        // Clears the window's default background so only the inflated layout draws.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        closeLayout.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
        })
        alertDialog.show()
    }


    private fun showPointsAbout() {
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val inflater = mActivity.getLayoutInflater()
        val dialogView = inflater.inflate(R.layout.dialog_points_about, null)
        val closeLayout = dialogView.findViewById<View>(R.id.button_close) as LinearLayout

        // A fresh instance is read, so the values shown are whatever PointCounts exposes when the
        // dialog opens.
        val counts = PointCounts()

        val reviewPoint = dialogView.findViewById<View>(R.id.review_point) as TextView
        val firstReviewPoint = dialogView.findViewById<View>(R.id.first_review_point) as TextView
        // Each value is boost times points, truncated to an integer; for example, a boost of 1.5
        // and 3 points gives 4 pts.
        reviewPoint.setText((counts.reviewPostBoost.toFloat() * counts.reviewPostPoints.toFloat()).toInt().toString() + " pts")
        // A first review is shown as three times a normal review, so the same 1.5 and 3 give 13
        // pts.
        firstReviewPoint.setText((counts.reviewPostBoost.toFloat() * 3 * counts.reviewPostPoints.toFloat()).toInt().toString() + " pts")
        dialogView.findViewById<TextView>(R.id.photo_point).setText((counts.photoPostBoost.toFloat() * counts.photoPostPoints.toFloat()).toInt().toString() + " pts")
        dialogView.findViewById<TextView>(R.id.mosque_point).setText((counts.mosqueAddBoost.toFloat() * counts.mosqueAddPoints.toFloat()).toInt().toString() + " pts")
        dialogView.findViewById<TextView>(R.id.shop_point).setText((counts.shopAddBoost.toFloat() * counts.shopAddPoints.toFloat()).toInt().toString() + " pts")
        dialogView.findViewById<TextView>(R.id.market_point).setText((counts.marketAddBoost.toFloat() * counts.marketAddPoints.toFloat()).toInt().toString() + " pts")
        dialogView.findViewById<TextView>(R.id.hotel_point).setText((counts.hotelAddBoost.toFloat() * counts.hotelAddPoints.toFloat()).toInt().toString() + " pts")
        dialogView.findViewById<TextView>(R.id.error_point).setText((counts.errorReportBoost.toFloat() * counts.errorReportPoints.toFloat()).toInt().toString() + " pts")

        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        closeLayout.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
        })
        alertDialog.show()
    }

    override fun createNewHolder(): ViewHolder {
        return ViewHolder()
    }

    private fun updateUserPointsByCountry() {
        // Both listeners run asynchronously after start(), so the caller never waits for the
        // result.
        UserAPI.PointDetails(user.id.toString(),
                Response.Listener<JSONObject> { response ->
                    if (response != null) {
                        // Clearing first lets a repeat response replace the list instead of adding
                        // duplicate countries.
                        mPoints.clear()
                        // One Point is built from the same response for each of these thirteen
                        // country codes, in this fixed order before sorting.
                        mPoints.add(Point(response, "RU"))
                        mPoints.add(Point(response, "KR"))
                        mPoints.add(Point(response, "TW"))
                        mPoints.add(Point(response, "DE"))
                        mPoints.add(Point(response, "JP"))
                        mPoints.add(Point(response, "US"))
                        mPoints.add(Point(response, "HK"))
                        mPoints.add(Point(response, "NZ"))
                        mPoints.add(Point(response, "AU"))
                        mPoints.add(Point(response, "GB"))
                        mPoints.add(Point(response, "TH"))
                        mPoints.add(Point(response, "SG"))
                        mPoints.add(Point(response, "MY"))
                        // Sorts by all-time points, highest first, so the list shows the top
                        // country at the top.
                        mPoints.sortWith(Comparator { o1, o2 -> o2.pointsAllTime - o1.pointsAllTime })
                        mAdapter?.notifyDataSetChanged()

                        // After the descending sort, only the first entry can exceed maxPoints,
                        // and only if it is above zero. With 50, 50, 10 the first 50 is saved as
                        // the most contributed country and the tie is ignored. With all zeros
                        // nothing is saved.
                        if (mPoints.size != 0) {
                            var maxPoints = 0
                            totalPoints = 0
                            for (point in mPoints) {
                                totalPoints += point.pointsAllTime
                                // The label is rewritten on each pass, so the value left after the
                                // loop is the full sum.
                                if (totalPointTextView != null) {
                                    totalPointTextView!!.text = "Total: $totalPoints points"
                                }

                                if (point.pointsAllTime > maxPoints) {
                                    maxPoints = point.pointsAllTime
                                    // set user's most contributed country when the user got local points by country.
                                    UserSettings.seMostContributedCountryCode(point.countryCode)
                                }
                            }
                        }
                    }
                }, Response.ErrorListener { error ->
                    Timber.e(error, "updateUserPointsByCountry failed")
                    // Reopening the dialog requests the list again while it is still empty.
                    if (totalPointTextView != null) {
                        totalPointTextView!!.text = "Could not load points"
                    }
        }).start()
    }

    private fun updatePointCounts() {
        // The response is logged and passed to a PointCounts instance that is then dropped, so any
        // lasting effect depends on PointCounts itself. Errors are ignored.
        CommonAPI.GetLatestPointCount(
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject?) {
                        Timber.d("updatePointCount: " + response)

                        val counts = PointCounts()
                        counts.updatePointCounts(response)
                    }
                }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {}
        }).start()
    }

    /**
     * Fills the points dialog's rows from the shared list; position matches the sorted order of
     * mPoints.
     */
    inner class CountryAdapter(context: Context, points: ArrayList<Point>) : ArrayAdapter<Point>(context, 0, points) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var listItemView = convertView

            val point = getItem(position)!!

            var holder: ViewHolder? = null

            // Reuses a recycled row and its tagged holder, so findViewById runs only once per
            // inflated row.
            if (listItemView == null) {
                listItemView = LayoutInflater.from(context).inflate(
                        R.layout.points_by_country,
                        parent, false)

                holder = ViewHolder(listItemView)
                listItemView!!.tag = holder
            } else {
                holder = listItemView.tag as ViewHolder
            }

            // The flag is looked up by name; "GB" becomes "flag_gb". Locale.ENGLISH keeps
            // lowercasing independent of the device language.
            val imageName = "flag_" + mPoints.get(position).countryCode.toLowerCase(Locale.ENGLISH)
            val imageID = Utils.getResourceId(imageName)
            holder.countryImageView.setImageResource(imageID)
            holder.pointsTextView.setText(point.pointsAllTime.toString() + " pts")
            // Gives, for example, "Level 3 in " followed by the name LocationUtils returns for the
            // code.
            holder.levelTextView.setText("Level " + point.level + " in " + LocationUtils.getCountryNameByCode(mActivity, point.countryCode))

            return listItemView
        }

        /**
         * Looks up the row's three views once, when the row is inflated.
         */
        inner class ViewHolder(internal var view: View) : NewBaseEpoxyHolder() {
            val countryImageView: ImageView
            val levelTextView: TextView
            val pointsTextView: TextView
            init {
                countryImageView = view.findViewById(R.id.image_country_flag)
                levelTextView = view.findViewById(R.id.text_country_level)
                pointsTextView = view.findViewById(R.id.text_country_points)
            }
        }
    }

    /**
     * The two layouts stay null until Epoxy calls bindView, and bind checks for that.
     */
    inner class ViewHolder : EpoxyHolder() {
        var layoutPoints: LinearLayout? = null
        var layoutAbout: LinearLayout? = null
        override fun bindView(itemView: View) {
            layoutPoints = itemView.findViewById(R.id.layout_points)
            layoutAbout = itemView.findViewById(R.id.layout_about)
        }
    }
}
