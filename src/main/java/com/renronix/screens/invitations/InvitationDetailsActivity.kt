/*
 * Shows one invitation passed in as a serialized string extra: the shop, the picture, the
 * messages, the current response and a live countdown to its expiry. The static open helpers build
 * that extra, and onCreate parses it back and fills the views. When the invitation is still
 * "sent", onCreate reports it as opened. The respond dialog sends the chosen response, and on
 * success updates the screen and the activity result. The single countdown timer runs until expiry
 * and is cancelled in onDestroy.
 */
package com.renronix.screens.invitations

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.events.AppEvents
import com.renronix.models.Invitation
import com.renronix.networking.UserAPI
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.ImageUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone

class InvitationDetailsActivity : AppCompatActivity() {
    /**
     * Only one timer exists at a time: countdown cancels any earlier one before starting, and
     * onDestroy cancels it.
     */
    private var countDownTimer: CountDownTimer? = null

    var invitation: Invitation? = null
    /**
     * Turns false once the countdown reaches zero.
     */
    var valid = true

    /**
     * Parallel to selectionsId: index i here is the label shown for the server value at index i
     * there.
     */
    internal val selections = arrayOf<CharSequence>("Going", "Interested", "Not Interested")
    /**
     * The invitation's response is matched against these values, so a response outside this list
     * counts as no response.
     */
    internal val selectionsId = arrayOf<CharSequence>("going", "interested", "not_interested")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invitation_details)

        // The extra is written by open or openActivityForResult through Invitation.toString.
        val invString = intent.getStringExtra("obj_invitation")
        this.invitation = Invitation.toObject(invString)

        // A missing or unparsable extra closes the screen right away, and the return keeps the
        // view setup below from running.
        if (this.invitation == null) {
            Timber.d("Error opening invitation details.")
            Utils.showToastWithStatus("Error opening invitation details.")
            finish()
            return
        }

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = "Invitation Details"
        }

        this.invitation?.let {
            // Set shop info

            it.shop?.let {
                val shop = it
                val shopImage = findViewById<SimpleDraweeView>(R.id.shopImage)
                ImageUtils.setDraweeImage(shopImage, it.photoUrl, 80)
                val shopName = findViewById<TextView>(R.id.shopName)
                shopName.text = it.name

                val shopLayout = findViewById<LinearLayout>(R.id.shopLayout)
                // The shop captured above opens its own details screen on tap.
                shopLayout.setOnClickListener { v ->
                    ShopDetailsActivity.open(this@InvitationDetailsActivity, shop)
                }
            }

            // Invitation information
            val invitationCoundown = findViewById<TextView>(R.id.invitationCountdown)
            countdown(invitationCoundown, it)

            val invitationImage = findViewById<SimpleDraweeView>(R.id.invitationImage)
            invitationImage.setImageURI(it.photo, null)


            val messageTextView = findViewById<TextView>(R.id.messageTextView)
            messageTextView.text = it.message

            val messageJaTextView = findViewById<TextView>(R.id.messageJaTextView)
            messageJaTextView.text = it.messageJa
            // The Japanese message block stays visible only when StringUtils accepts messageJa as
            // valid.
            if (StringUtils.isNotValid(it.messageJa)) {
                findViewById<LinearLayout>(R.id.messageJaLayout).visibility = View.GONE
            }

            // The button and the response row both open the same respond dialog, and only one of
            // them is visible at a time.
            findViewById<Button>(R.id.respondButton).setOnClickListener { pushRespondButton() }
            findViewById<RelativeLayout>(R.id.respondLayout).setOnClickListener { pushRespondButton() }
            // Example: response "interested" sits at index 1, so the row shows "Interested". A
            // null or unknown response gives -1, which shows the bare button instead.
            if (selectionsId.indexOf(it.response) == -1) {
                findViewById<RelativeLayout>(R.id.respondLayout).visibility = View.GONE
                findViewById<Button>(R.id.respondButton).visibility = View.VISIBLE
            } else {
                findViewById<Button>(R.id.respondButton).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.respondLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.respondTextView).text = selections[selectionsId.indexOf(it.response)]
            }

            //*****************************************************************
            // Update invitation's status
            //*****************************************************************
            if (it.status!!.toLowerCase() == "sent") {
                // This runs only when status is "sent", compared without case, and reports it as
                // "opened". Both callbacks are empty, so success or failure changes nothing on
                // screen.
                val params = HashMap<String, String>()
                params.put("invitation_id", it.id.toString())
                params.put("status", "opened")

                UserAPI.UpdateInvitation(params,
                        Response.Listener<JSONObject> { _ -> }, Response.ErrorListener { _ -> }).start()
            }
        }
    }

    override fun onDestroy() {
        // Stops further ticks and the onFinish work once the screen is gone.
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up arrow sets this result, which carries the current response and id; a
                // successful respond request sets the same result.
                setRespondResult()
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The extras hold the invitation's current response and id. No result is set when invitation
     * is null.
     */
    private fun setRespondResult() {
        invitation?.let {
            val intent = Intent()
            intent.putExtra("invitation_respond", it.response)
            intent.putExtra("invitation_id", it.id)
            setResult(RESULT_RESPOND_VALUE, intent)
        }
    }

    /**
     * Builds a single-choice dialog. Pressing Respond with a changed choice shows the progress
     * dialog and sends the update.
     */
    private fun pushRespondButton() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Updating respond...")
        // Not cancelable, so the user waits until one of the two listeners below closes it.
        progressDialog.setCancelable(false)
        progressDialog.isIndeterminate = true

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Respond to invitation")
        // Preselects the current response. A null response becomes the string "null", gives -1 and
        // falls back to index 0, "Going".
        var checkedItem = selectionsId.indexOf(invitation?.response.toString())
        if (checkedItem == -1)
            checkedItem = 0

        // Starts at the preselected value and follows each tap in the list, so Respond without a
        // tap sends the preselected value.
        var selectedRespond: CharSequence = selectionsId[checkedItem]
        builder.setSingleChoiceItems(selections, checkedItem) { dialog, which ->
            selectedRespond = selectionsId[which].toString()
        }
        builder.setNegativeButton("Cancel") { dialog, which -> }
        builder.setPositiveButton("Respond") { dialog, which ->
            if (selectedRespond.toString() == invitation?.response)
                return@setPositiveButton

            progressDialog.show()
            Timber.d(selectedRespond.toString())

            val params = HashMap<String, String>()
            params.put("invitation_id", invitation?.id.toString())
            params.put("status", selectedRespond.toString())

            UserAPI.UpdateInvitation(params,
                    Response.Listener<JSONObject> {
                        // On success the screen switches to the response row, the local invitation
                        // takes the new value, and the result is refreshed so the caller receives
                        // it whenever this screen finishes.
                        findViewById<Button>(R.id.respondButton).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.respondLayout).visibility = View.VISIBLE
                        invitation?.response = selectedRespond.toString()
                        setRespondResult()
                        findViewById<TextView>(R.id.respondTextView).text = selections[selectionsId.indexOf(selectedRespond.toString())]
                        progressDialog.dismiss()
                    }, Response.ErrorListener {
                // On failure the stored response and the result stay as they were.
                Utils.showToastWithStatus("Unexpected error, please try again later")
                progressDialog.dismiss()
            }).start()

        }

        builder.show()
    }

    companion object {
        /**
         * Request code used by openActivityForResult. The caller gets RESULT_RESPOND_VALUE back
         * with the respond extras.
         */
        const val REQUEST_RESPOND_VALUE = 10
        const val RESULT_RESPOND_VALUE = 20

        /**
         * Starts the screen without asking for a result.
         */
        fun open(context: Context, invitation: Invitation) {
            val intent = Intent(context, InvitationDetailsActivity::class.java)
            intent.putExtra("obj_invitation", Invitation.toString(invitation))
            context.startActivity(intent)
        }

        fun openActivityForResult(activity: Activity, invitation: Invitation) {
            val intent = Intent(activity, InvitationDetailsActivity::class.java)
            intent.putExtra("obj_invitation", Invitation.toString(invitation))
            activity.startActivityForResult(intent, REQUEST_RESPOND_VALUE)
        }
    }

    private fun countdown(invitationCoundown: TextView, mInvitation: Invitation) {
        // Get today's date

        val timeZone = TimeZone.getTimeZone("UTC")

        // Expiry as epoch milliseconds.
        val eventDate = mInvitation.validUntil.time

        // Formatting and parsing back drops the milliseconds
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")

        // The instant is formatted and parsed with the same default-zone formatter, so the zone
        // passed to Calendar does not shift it.
        val today = dateFormat.format(Calendar.getInstance(timeZone).time)
        val p1Date = dateFormat.parse(today)  // Today
        val p2Date = eventDate // Expiration


        // Difference in milliseconds
        val diff = p2Date - p1Date.time

        // Cancels any timer left from an earlier call so two timers never write to the same view.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
        // Ticks once a second for diff milliseconds, the time left until validUntil.
        countDownTimer = object : CountDownTimer(diff, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val timeRemaining = millisUntilFinished / 1000
                // Example: 3,725,000 ms left gives 3725 s, shown as 1 hours, 2 minutes, 5 seconds.
                val hms = String.format("%2d hours %2d minutes %2d seconds", timeRemaining / 3600, timeRemaining % 3600 / 60, timeRemaining % 60)
                invitationCoundown.text = "Expired in: $hms"
            }

            // At expiry the invitation is marked invalid, the stored unseen count drops by one,
            // and an InvitationDeleted event is posted on the default EventBus.
            override fun onFinish() {
                invitationCoundown.text = "Expired"
                valid = false
                UserSettings.setUnseenInvitationCount(UserSettings.getUnseenInvitationCount() - 1)
                EventBus.getDefault().post(AppEvents.InvitationDeleted())
            }
        }.start()
    }
}
