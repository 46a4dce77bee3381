/*
 * Shows one shop's nine problem categories, lets the user check or describe them, and sends them
 * as a single report. onCreate reads the shop extras that openActivity sets, builds a fixed list
 * of Report rows and hands that same list to ReportAdapter. refreshView recomputes
 * enableSubmitButton from the list and invalidates the menu, so onPrepareOptionsMenu can enable or
 * disable the submit item. Submitting turns the list into a plain-text body and posts it through
 * CommonAPI behind a progress dialog; on success the screen closes and the earned points are
 * shown.
 */
package com.renronix.screens

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.renronix.R
import com.renronix.adapters.ReportAdapter
import com.renronix.models.Report
import com.renronix.models.Shop
import com.renronix.models.UserPoint
import com.renronix.networking.CommonAPI
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.DeviceUtils
import com.renronix.utils.ReportType
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import org.json.JSONObject
import timber.log.Timber

@Suppress("SimplifiableIfStatement")
class ReportActivity : AppCompatActivity() {

    /**
     * Stays 0 when the intent has no id extra, because getIntExtra in onCreate defaults to 0.
     */
    private var shopId: Int = 0
    private var shopName: String? = null
    private var shopPublicId: String? = null
    private var shopCountry: String? = null
    /**
     * The same list instance goes to ReportAdapter, so refreshView and pushSubmitButton read the
     * rows as the adapter leaves them.
     */
    private val mReports = ArrayList<Report>()
    /**
     * Only refreshView sets this, so the submit item stays disabled until refreshView runs at
     * least once.
     */
    private var enableSubmitButton = false
    private var mProgressDialog: ProgressDialog? = null

    companion object {
        private const val EXTRA_SHOP_NAME = "extra_shop_name"
        private const val EXTRA_SHOP_COUNTRY = "extra_shop_country"
        private const val EXTRA_SHOP_ID = "extra_shop_id"
        private const val EXTRA_SHOP_PUBLIC_ID = "extra_shop_public_id"

        /**
         * Fills all four extras under the keys that onCreate reads back.
         */
        fun openActivity(context: Context, shopName: String, shopId: Int, shopCountry: String, publicId: String) {
            val intent = Intent(context, ReportActivity::class.java)
            intent.putExtra(EXTRA_SHOP_NAME, shopName)
            intent.putExtra(EXTRA_SHOP_ID, shopId)
            intent.putExtra(EXTRA_SHOP_PUBLIC_ID, publicId)
            intent.putExtra(EXTRA_SHOP_COUNTRY, shopCountry)
            context.startActivity(intent)
        }
    }

    private lateinit var mAdapter: ReportAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = "Report Problem"
        }

        shopName = intent.getStringExtra(EXTRA_SHOP_NAME)
        shopCountry = intent.getStringExtra(EXTRA_SHOP_COUNTRY)
        shopId = intent.getIntExtra(EXTRA_SHOP_ID, 0)
        shopPublicId = intent.getStringExtra(EXTRA_SHOP_PUBLIC_ID)

        // The order of adds is the order of the rows. Each row starts unchecked with null details,
        // and the last argument is that row's instruction string, null for WAS_CLOSED and
        // LOCATION.
        mReports.add(Report(ReportType.WAS_CLOSED, null, false, null))
        mReports.add(Report(ReportType.NAME, null, false, "Please enter the correct restaurant name."))
        mReports.add(Report(ReportType.PHONE, null, false, "Please enter the correct phone number. eg: 0123456789"))
        mReports.add(Report(ReportType.ADDRESS, null, false, "Please enter the correct address."))
        mReports.add(Report(ReportType.LOCATION, null, false, null))
        mReports.add(Report(ReportType.BUSINESS_HOURS, null, false, "eg: 10:00am - 10:00pm"))
        mReports.add(Report(ReportType.CLOSED_ON, null, false, "eg: 11:00pm"))
        mReports.add(Report(ReportType.HALAL_STATUS, null, false, "Please describe restaurant's Halal status."))
        mReports.add(Report(ReportType.OTHERS, null, false, "Please describe more about the information problem."))


        val mRecyclerView = findViewById<RecyclerView>(R.id.mRecyclerView)
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(mRecyclerView.context)

        mAdapter = ReportAdapter(this, mReports)
        mRecyclerView.adapter = mAdapter

        // Built once and reused for every submit. It is not cancelable, so it stays up until a
        // listener in pushSubmitButton dismisses it.
        mProgressDialog = ProgressDialog(this)
        if (mProgressDialog != null) mProgressDialog!!.setMessage("Submitting report...")
        if (mProgressDialog != null) mProgressDialog!!.setCancelable(false)
        if (mProgressDialog != null) mProgressDialog!!.isIndeterminate = true

        findViewById<Button>(R.id.claimButton).setOnClickListener {
            pushClaimButton()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_post_report, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            // The item can only be chosen while enabled, and onPrepareOptionsMenu ties that to
            // enableSubmitButton.
            R.id.submit -> {
                pushSubmitButton()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs again after every invalidateOptionsMenu, so the item follows the latest flag.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item: MenuItem = menu.findItem(R.id.submit)
        item.isEnabled = enableSubmitButton

        return true
    }

    /**
     * Submit is enabled when any row is checked or has details that are non-blank after trimming
     * characters <= ' '. For example, details of "   " alone keep it disabled, while one checked
     * row enables it.
     */
    fun refreshView() {
        enableSubmitButton = false
        for (report in mReports) {
            if (report.details != null && report.details!!.trim { it <= ' ' }.isNotEmpty()) {
                enableSubmitButton = true
            }
            if (report.isChecked) {
                enableSubmitButton = true
            }
        }

        invalidateOptionsMenu()
    }

    /**
     * Opens the claim page and logs analytics only when StringUtils.isValid accepts shopPublicId;
     * otherwise it only shows a toast.
     */
    private fun pushClaimButton() {
        if (StringUtils.isValid(shopPublicId)) {
            val url = "http://business.dining-guide.example/claim/?id=$shopPublicId"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

            AnalyticsUtils.logShopClaimButtonTapped(Shop(shopId, shopName, null, null, null, shopCountry))
        } else {
            Utils.showToastWithStatus(this, "Invalid id")
        }
    }

    fun pushSubmitButton() {
        // Clears the stored points counter before the request, so the next award is counted from
        // zero.
        UserSettings.resetPointsGained()

        var body = "\nReporter\n"
        if (StringUtils.isValid(UserSettings.getDisplayName()))
            body += String.format("User name: %s\n", UserSettings.getDisplayName())
        if (StringUtils.isValid(UserSettings.getUserId()))
            body += String.format("User id: %s\n", UserSettings.getUserId())

        body += String.format("\nRestaurant name: %s\n", shopName)
        body += String.format("Restaurant id: %s\n\n", shopId)

        body += "Report:\n"
        // A row adds "title: details" when its details are non-blank and a bare "title" line when
        // checked. A row that is both adds two lines.
        for (report in mReports) {
            if (report.details != null && report.details!!.trim { it <= ' ' }.isNotEmpty()) {
                body += String.format("%s: %s\n", report.title, report.details)
            }
            if (report.isChecked) {
                body += String.format("%s\n", report.title)
            }
        }

        body += String.format("\nHalal Navi version: %s, build: %s\n", "3.3.0", 110)
        body += String.format("Android version: %s\n", DeviceUtils.OS_VERSION)
        body += String.format("Device model: %s, type: %s", DeviceUtils.MODEL, DeviceUtils.TYPE)

        val params = HashMap<String, String?>()
        params["subject"] = "Report for $shopName"
        params["content"] = body
        params["recipient"] = "contact@shopreports.example"
        params["award_point"] = true.toString()

        // Kotlin string concatenation turns a null shopCountry into the text "null".
        params["country_code"] = shopCountry + ""
        params["user_id"] = UserSettings.getUserId()

        // Shown before the request starts, and dismissed in both the success and error paths.
        mProgressDialog?.show()
        CommonAPI.SendReport(params,
                Response.Listener<JSONObject> { response ->
                    Timber.d("response: $response")

                    mProgressDialog?.dismiss()
                    finish()

                    // optJSONObject gives null when the response has no user_points object, and
                    // UserPoint receives that value as is.
                    val userPoint = UserPoint(response.optJSONObject("user_points"))
                    if (userPoint.isLevelUp)
                        CelebrationActivity.openActivity(this@ReportActivity)

                    Utils.showPointsEarnedView(this@ReportActivity, userPoint.pointsGained, "Report submitted")
                },
                Response.ErrorListener {
                    // The activity is not finished here, so the user's entries remain on screen
                    // for another attempt.
                    mProgressDialog?.dismiss()
                    Utils.showToastWithStatus("Error submitting report")
                }).start()
    }
}
