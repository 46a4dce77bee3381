/*
 * Shows a list of invitations handed over by open(), which posts a sticky EventBus event holding a
 * copy of the list and then starts this activity. onCreate takes that event, or the instance kept
 * across a configuration change, fills the adapter, and can open the details screen for the first
 * invitation. Responses from the details screen come back through onActivityResult and are written
 * into the matching invitation in place before the adapter is refreshed.
 * onRetainCustomNonConfigurationInstance hands the current list to the next instance, so replies
 * survive a rotation.
 */
package com.renronix.screens.invitations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.renronix.R
import com.renronix.adapters.InvitationListAdapter
import com.renronix.models.Invitation
import com.renronix.utils.Utils

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class InvitationListActivity : AppCompatActivity() {

    private var mAdapter: InvitationListAdapter? = null
    /**
     * The list this screen owns: responses are written into its elements, and it is what gets
     * retained across configuration changes.
     */
    private val mInvitations = ArrayList<Invitation>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invitation_list)
        // Taking the sticky event also removes it. A later start that did not go through open()
        // finds nothing and closes; a configuration change keeps the list it had.
        val invitations = lastCustomNonConfigurationInstance as? Invitations ?: EventBus.getDefault().removeStickyEvent(Invitations::class.java)
        if (invitations == null) {
            Timber.d("Error opening invitation list.")
            Utils.showToastWithStatus("Error opening private invitations.")
            finish()
            return
        }
        mInvitations.clear()
        mInvitations.addAll(invitations.invitations)
        // An empty list closes the screen silently, without the toast shown when no list arrived
        // at all.
        if (mInvitations.size == 0) {
            finish()
            return
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        collapsingToolbar.title = "Private Invitations"
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.ExpandedAppBar)
        mAdapter = InvitationListAdapter(this)
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val recycleView = findViewById<RecyclerView>(R.id.recycleView)
        recycleView.setHasFixedSize(true)
        recycleView.layoutManager = mLayoutManager
        recycleView.adapter = mAdapter
        for (invitation in mInvitations) {
            mAdapter?.addInvitation(invitation)
        }
        // Index 0 is always present here, because an empty list has already closed the screen.
        // A recreated screen does not open the details again.
        if (savedInstanceState == null && intent.getBooleanExtra("open_details", false)) {
            InvitationDetailsActivity.openActivityForResult(this, mInvitations[0])
        }
    }

    /**
     * Wraps a new list, but the Invitation objects themselves are shared, so responses already set
     * in onActivityResult carry over to the recreated screen.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? = Invitations(mInvitations)

    override fun onDestroy() {
        // Dropping the adapter recycles the rows, and unbinding them stops their countdowns.
        findViewById<RecyclerView>(R.id.recycleView).adapter = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a response result from the details request is handled. For example, data with
        // invitation_id 7 updates the first invitation whose id is 7. If no id matches, nothing
        // changes, and a missing id reads as 0.
        if (requestCode == InvitationDetailsActivity.REQUEST_RESPOND_VALUE && resultCode == InvitationDetailsActivity.RESULT_RESPOND_VALUE) {
            if (data != null) {
                val response = data.getStringExtra("invitation_respond")
                val invId = data.getIntExtra("invitation_id", 0)
                for (invitation in mInvitations) {
                    if (invitation.id == invId) {
                        invitation.response = response
                        mAdapter?.notifyDataSetChanged()
                        return
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Copies the element references into its own list, so later adds or removes on the caller's
     * list do not change the posted event or the retained value.
     */
    private class Invitations(invitations: ArrayList<Invitation>) {
        val invitations = ArrayList<Invitation>()

        init {
            for (invitation in invitations) {
                this.invitations.add(invitation)
            }
        }
    }

    companion object {
        /**
         * The sticky event must be posted before startActivity so that onCreate can find it. A
         * second call before the screen reads it replaces the earlier sticky event of the same
         * class.
         */
        fun open(context: Context, invitations: ArrayList<Invitation>, openDetails: Boolean) {
            val intent = Intent(context, InvitationListActivity::class.java)
            val invs = Invitations(invitations)
            intent.putExtra("open_details", openDetails)
            EventBus.getDefault().postSticky(invs)
            context.startActivity(intent)
        }
    }
}
