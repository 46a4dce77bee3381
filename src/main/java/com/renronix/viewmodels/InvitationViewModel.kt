/*
 * Shows one shop invitation as a full-width row with the shop's image and name, a live countdown
 * to its validUntil time, and an options menu for deleting it. Each bind starts a one-second
 * CountDownTimer that writes the remaining time into the detail text, and unbind cancels it so a
 * recycled view is no longer updated by this model. The valid flag links the timer and the click
 * handler: once the timer finishes, taps no longer open the details screen. Expiry and deletion
 * both lower the stored unseen-invitation count and post an InvitationDeleted event.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.os.CountDownTimer
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.android.volley.Response
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.adapters.InvitationListAdapter
import com.renronix.events.AppEvents
import com.renronix.models.Invitation
import com.renronix.networking.UserAPI
import com.renronix.screens.invitations.InvitationDetailsActivity
import com.renronix.utils.ImageUtils
import com.renronix.utils.UserSettings
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class InvitationViewModel(private val activity: Activity,
private val invitation: Invitation,
private val invitationListAdapter: InvitationListAdapter) : EpoxyModelWithHolder<InvitationViewModel.InvitationViewHolder>() {
    /**
     * Held so that unbind, or a later bind, can cancel the running timer.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * True until the countdown finishes; afterward it blocks opening the details screen and keeps
     * the expiry bookkeeping to one run per model.
     */
    internal var valid = true

    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    override fun createNewHolder(): InvitationViewHolder {
        return InvitationViewHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.list_item_invitation
    }

    override fun bind(holder: InvitationViewHolder) {
        ImageUtils.setDraweeImage(holder.mImageView, invitation.shop?.photoUrl, 80)
        holder.mName.text = invitation.shop?.name
        holder.mView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (valid) {
                    InvitationDetailsActivity.openActivityForResult(activity, invitation)
                }
            }
        })

        countdown(holder.mDetail)

        holder.optionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                pushOptionsButton(view)
            }
        })
    }


    override fun unbind(holder: InvitationViewHolder) {
        super.unbind(holder)
        countDownTimer?.cancel()
        countDownTimer = null
    }

    private fun countdown(textView: TextView) {
        val tz = TimeZone.getTimeZone("UTC")
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        val c = Calendar.getInstance(tz)
        // Formatting and parsing back with second precision drops the milliseconds before the
        // difference to validUntil is taken; for example validUntil 10:00:00.000 and now
        // 09:59:30.750 give 30000 ms, about thirty ticks.
        val cDate = dateFormat.parse(dateFormat.format(c.time))
        val remainingMillis = invitation.validUntil.getTime() - cDate.getTime()

        // A rebind without unbind may leave this model's timer running; cancelling it stops two
        // timers writing to the same TextView.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }


        // If remainingMillis is zero or negative, CountDownTimer calls onFinish right away, so an
        // invitation that has already expired shows Expired as soon as it is bound.
        countDownTimer = object : CountDownTimer(remainingMillis, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // totalSeconds holds whole seconds, e.g. 3725 gives " 1 hours  2 minutes  5 seconds",
                // since %2d pads to two characters.
                val totalSeconds = millisUntilFinished / 1000
                val text = String.format("%2d hours %2d minutes %2d seconds", totalSeconds / 3600,
                        totalSeconds % 3600 / 60, totalSeconds % 60)
                textView.text = "Expired in: " + text
            }

            override fun onFinish() {
                textView.text = "Expired"
                // Keeps the count from being lowered again when the timer finishes a second time,
                // for example after the row is bound again.
                if (valid) {
                    valid = false
                    UserSettings.setUnseenInvitationCount(UserSettings.getUnseenInvitationCount() - 1)
                    EventBus.getDefault().post(AppEvents.InvitationDeleted())
                }
            }

        }.start()

    }


    private fun pushOptionsButton(view: View) {
        val popup = PopupMenu(activity, view)
        popup.menuInflater.inflate(R.menu.menu_remove_invitation, popup.menu)

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Any other menu item is still reported as handled, since the listener returns
                // true for all of them.
                if (item.itemId == R.id.item_delete) {
                    val params = HashMap<String, String>()
                    params.put("invitation_id", "" + invitation.id)
                    // Both listeners ignore the server's reply; the row is removed and the count
                    // lowered right away, not after the request completes.
                    val responseObjectListener = Response.Listener<JSONObject> { response -> }
                    val errorListener = Response.ErrorListener { }
                    UserAPI.RemoveInvitation(params, responseObjectListener, errorListener).start()
                    invitationListAdapter.deleteModel(this@InvitationViewModel)
                    UserSettings.setUnseenInvitationCount(UserSettings.getUnseenInvitationCount() - 1)
                    EventBus.getDefault().post(AppEvents.InvitationDeleted())
                }
                return true
            }
        })

        popup.show()
    }


    inner class InvitationViewHolder : NewBaseEpoxyHolder() {
        val mView: LinearLayout by bind(R.id.view)
        val mImageView: SimpleDraweeView by bind(R.id.image)
        val mName: TextView by bind(R.id.name)
        val mDetail: TextView by bind(R.id.detail)
        val optionButton: ImageButton by bind(R.id.button_option)
    }
}
