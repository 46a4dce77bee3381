/*
 * Shows a paged list of one user's check-ins, loading pages from UserAPI as the list scrolls and
 * letting the signed-in owner delete entries. onCreate connects the ListView to CheckInAdapter
 * over the shared mCheckIns list and requests page 1. The fetch callback replaces the list on page
 * 1 or appends to it on later pages, then updateView switches between the list and the empty
 * layout. onScroll asks for the next page when the bottom is reached, gated by isLoading and
 * hasNextPage. The adapter's popup menu calls deleteCheckIn, which removes the entry from the same
 * shared list.
 */
package com.renronix.screens.me

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu

import com.android.volley.Response
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.CheckIn
import com.renronix.networking.UserAPI
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import timber.log.Timber

class CheckInListActivity : AppCompatActivity(), AbsListView.OnScrollListener {

    companion object {
        private const val EXTRA_USER_ID = "extra_user_id"

        /**
         * The id passed here chooses whose check-ins are fetched, and whether delete controls
         * appear when compared with the signed-in user.
         */
        fun openActivity(context: Context, userId: Int) {
            val intent = Intent(context, CheckInListActivity::class.java)
            intent.putExtra(EXTRA_USER_ID, userId)
            context.startActivity(intent)
        }
    }

    private var mUserId: Int = 0
    private var mAppUserId: String? = null
    /**
     * ArrayAdapter keeps a reference to this list, so changing it and then calling
     * notifyDataSetChanged is what updates the ListView.
     */
    private val mCheckIns = ArrayList<CheckIn>()
    private var mAdapter: CheckInAdapter? = null

    private var hasNextPage = false
    private var mCurrentPage = 0
    /**
     * True from the start of a fetch until either callback runs, so onScroll starts at most one
     * request at a time.
     */
    private var isLoading = false

    private var mFooterProgressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in_list)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = "Check In"
        }

        // Falls back to 0 when the extra is missing.
        mUserId = intent.getIntExtra(EXTRA_USER_ID, 0)
        mAppUserId = UserSettings.getUserId()

        mAdapter = CheckInAdapter(this, mCheckIns)

        findViewById<ListView>(R.id.listView).adapter = mAdapter
        findViewById<ListView>(R.id.listView).setOnScrollListener(this@CheckInListActivity)

        findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.VISIBLE

        // The footer's progress bar is kept in mFooterProgressBar so the fetch callbacks can hide
        // it later.
        val footerView = layoutInflater.inflate(R.layout.footer_progress_bar, null)
        mFooterProgressBar = footerView.findViewById<ProgressBar>(R.id.progress_bar)
        findViewById<ListView>(R.id.listView).addFooterView(footerView)

        findViewById<TextView>(R.id.mEmptyTextView).text = "No check in."
        // Retry hides the error and empty views and reloads from page 1, which replaces the list
        // on success.
        findViewById<Button>(R.id.mRetryButton).setOnClickListener {
            findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.VISIBLE
            fetchCheckIn(1)
        }

        fetchCheckIn(1)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = true

        when (item.itemId) {
            android.R.id.home -> {
                // Up pops a fragment back-stack entry if one exists; otherwise it closes the
                // activity.
                if (supportFragmentManager.backStackEntryCount == 0) {
                    finish()
                } else {
                    supportFragmentManager.popBackStack()
                }
            }

            else -> {
                handled = super.onOptionsItemSelected(item)
            }
        }
        return handled
    }

    override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {

    }

    override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Fires when the bottom rows are in view: with 21 total rows (footer included) and 8
        // visible, it fires once firstVisibleItem reaches 13.
        if (hasNextPage && firstVisibleItem >= totalItemCount - visibleItemCount && !isLoading) {
            fetchCheckIn(mCurrentPage + 1)
            mFooterProgressBar!!.visibility = View.VISIBLE
        }
    }

    private fun fetchCheckIn(page: Int) {
        // Set before the request because onScroll fires repeatedly while scrolling, and this flag
        // keeps it from requesting the same page again.
        isLoading = true

        UserAPI.GetCheckIns(mUserId, page, Response.Listener { response ->
            isLoading = false
            // The page is recorded when it arrives, so a page that failed is asked for again by
            // the next scroll.
            mCurrentPage = page
            // A missing flag counts as no further pages, which stops scroll loading.
            hasNextPage = response.optBoolean("has_next_page", false)

            val jsonArray = response.optJSONArray("check_ins")
            if (jsonArray != null) {
                // Page 1 replaces the list, covering both the first load and Retry; later pages
                // append.
                if (page == 1) {
                    mCheckIns.clear()
                }

                val length = jsonArray.length()
                for (i in 0 until length) {
                    val jsonObject = jsonArray.optJSONObject(i)
                    // Each element is parsed by the CheckIn constructor in server order, so rows
                    // appear in the order the pages arrive.
                    val checkIn = CheckIn(jsonObject)
                    mCheckIns.add(checkIn)
                }

                mAdapter?.notifyDataSetChanged()

                updateView()

                // Both spinners are hidden here, whichever one the request showed.
                findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
                mFooterProgressBar?.visibility = View.GONE
            }
        }, Response.ErrorListener { error ->
            isLoading = false
            // Entries already loaded stay in the list; the error view remains visible until a
            // later success calls updateView or Retry hides it.
            findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBarCenter).visibility = View.GONE
            mFooterProgressBar?.visibility = View.GONE
        }).start()
    }

    private fun deleteCheckIn(checkIn: CheckIn) {
        // Reached only from the row popup menu. On failure the list is left unchanged and a toast
        // is shown.
        UserAPI.RemoveCheckIn(checkIn.id, Response.Listener { response ->
            Timber.d("Response %s", response)
            // Removes the deleted check-in itself, then refreshes the empty
            // state.
            mCheckIns.remove(checkIn)
            mAdapter?.notifyDataSetChanged()
            updateView()
        }, Response.ErrorListener { error ->
            Utils.showToastWithStatus("Error deleting check in, please try again.")
        }).start()
    }

    /**
     * Runs after every list change. It always clears the error view and shows the empty layout
     * only when no entries remain.
     */
    private fun updateView() {
        findViewById<LinearLayout>(R.id.mEmptyErrorView).visibility = View.GONE

        if (mCheckIns.size == 0) {
            findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.mEmptyLayout).visibility = View.GONE
        }
    }

    /**
     * Inner so that rows can read mAppUserId and mUserId and call deleteCheckIn on the activity.
     */
    inner class CheckInAdapter(val mContext: Context, checkIns: ArrayList<CheckIn>) : ArrayAdapter<CheckIn>(mContext, 0, checkIns) {

        override fun getView(position: Int, nullableConvertView: View?, parent: ViewGroup): View {
            var convertView = nullableConvertView
            val item = getItem(position)
            val viewHolder: ViewHolder

            // New rows are inflated with the parent for layout params but not attached; recycled
            // rows reuse the ViewHolder stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_check_in, parent, false)
                viewHolder = ViewHolder(convertView)
                convertView?.tag = viewHolder
            } else {
                viewHolder = convertView.tag as ViewHolder
            }

            viewHolder.shopImageView!!.setImageURI(Uri.parse(item?.shop?.photoUrl))
            viewHolder.shopNameTextView!!.text = item!!.shop.name
            viewHolder.shopAddressTextView!!.text = item.shop.formattedAddress

            viewHolder.checkInDateTextView!!.text = "Checked in: " + item.date

            // Click listeners are reassigned on every bind, so a recycled row never keeps the
            // previous item's shop or delete target.
            viewHolder.shopLayout!!.setOnClickListener {
                ShopDetailsActivity.open(mContext, item.shop)
            }

            // Delete is offered only on the user's own list: the stored id string must equal the
            // extra as text, for example "42" and 42. Anonymous users never get it. The else
            // branch hides the icon because recycled rows may have shown it.
            if (mAppUserId == mUserId.toString() && !UserSettings.isAnonymousUser()) {
                viewHolder.editImageView!!.visibility = View.VISIBLE
                viewHolder.editImageView!!.setOnClickListener { view ->
                    val popupMenu = PopupMenu(this@CheckInListActivity, view)
                    popupMenu.menuInflater.inflate(R.menu.menu_checkin_list, popupMenu.menu)
                    // Any item in the menu deletes this row's check-in; returning true marks the
                    // click as handled.
                    popupMenu.setOnMenuItemClickListener { menuItem ->
                        deleteCheckIn(item)
                        true
                    }
                    popupMenu.show()
                }
            } else {
                viewHolder.editImageView!!.visibility = View.GONE
            }

            return convertView!!
        }

        /**
         * Looks up each child view once per inflated row, so later binds avoid findViewById.
         */
        inner class ViewHolder(itemView: View) {
            var checkInDateTextView: TextView? = itemView.findViewById(R.id.text_checkin_date)
            var shopImageView: SimpleDraweeView? = itemView.findViewById(R.id.image_shop)
            var shopNameTextView: TextView? = itemView.findViewById(R.id.text_shop_name)
            var shopAddressTextView: TextView? = itemView.findViewById(R.id.text_shop_address)
            var shopLayout: View? = itemView.findViewById(R.id.layout_shop_info)
            var editImageView: ImageView? = itemView.findViewById(R.id.image_edit)
        }
    }
}
