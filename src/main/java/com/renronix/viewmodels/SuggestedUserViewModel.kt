/*
 * Carousel card for one suggested user showing their name, official badge, avatar and info line.
 * Tapping the card opens the user's profile, and the follow control handles following. A follow
 * starts a follow request, marks the user as followed locally and asks the CarouselAdapter to
 * remove this card. Anonymous users get no follow; instead, snackbar events are posted on
 * EventBus. Bind stores the model in a field so the click handlers can hand it to the adapter.
 */
package com.renronix.viewmodels

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.adapters.CarouselAdapter
import com.renronix.events.WorkerEvents
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.screens.UserDetailsActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.DisplayUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import org.greenrobot.eventbus.EventBus

class SuggestedUserViewModel(private val mContext: Context, val user: User,
                             private val mAdapter: CarouselAdapter, private val total: Int) : EpoxyModelWithHolder<SuggestedUserViewModel.SuggestedUserViewHolder>() {
    /**
     * Set to this at the start of every bind, before any click handler exists, so the handlers'
     * null checks always find it set.
     */
    private var suggestedUserViewModel: SuggestedUserViewModel? = null

    override fun createNewHolder(): SuggestedUserViewHolder {
        return SuggestedUserViewHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_feed_suggested_user
    }

    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    /**
     * These four helpers only post WorkerEvents on the default EventBus; the follow handler calls
     * them in a fixed order: show, add action, set text, set dismiss duration.
     */
    private fun updateText(message: String) {
        EventBus.getDefault().post(WorkerEvents.UpdateSnackbar(message))
    }

    private fun dismissDuration() {
        EventBus.getDefault().post(WorkerEvents.DismissDuration())
    }

    private fun showSB() {
        EventBus.getDefault().post(WorkerEvents.ShowSnackbar())
    }

    private fun addAction() {
        EventBus.getDefault().post(WorkerEvents.AddAction())
    }

    override fun bind(holder: SuggestedUserViewHolder) {
        suggestedUserViewModel = this
        // set background view margin
        val params = holder.backgroundView.layoutParams as ViewGroup.MarginLayoutParams
        // A total above 10 gives a 16 dp bottom margin and anything else gives 2 dp, e.g. total 11
        // gives 16 dp while total 10 gives 2 dp. The side margins of 12 go in unconverted, as
        // pixels.
        if (total > 10) {
            params.setMargins(12, 0, 12, DisplayUtils.dpToPx(mContext, 16))
        } else {
            params.setMargins(12, 0, 12, DisplayUtils.dpToPx(mContext, 2))
        }
        // Changing the params object alone does not trigger a relayout; this call makes the new
        // margins apply.
        holder.backgroundView.requestLayout()

        val name = user.displayName
        if (user.isOfficial) {
            // Official users get a trailing space before the end icon. The else branch clears the
            // icon so a reused holder does not keep it.
            holder.nameTextView.text = name.plus(" ")
            holder.nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0)
        } else {
            holder.nameTextView.text = name
            holder.nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // The letter image built from the name shows until the profile photo loads.
        holder.userImageView
                .hierarchy
                .setPlaceholderImage(ImageUtils.createLetterImage(mContext, name))
        holder.userImageView.setImageURI(Uri.parse(user.profilePhotoUrl))
        holder.descTextView.text = user.getInfo()
        holder.descTextView.visibility = View.VISIBLE

        holder.backgroundView.setOnClickListener {
            UserSettings.setFinishState(false)
            UserDetailsActivity.openActivity(mContext, user.id.toString())
            AnalyticsUtils.logUserProfileViewedGeneral(user)
        }

        val uid = UserSettings.getUserId()
        val pid = user.id
        // The follow control is hidden on the viewer's own card, found by comparing the stored
        // user id with this user's id as a string.
        if (Utils.equals(uid, pid.toString())) {
            holder.followImageView.visibility = View.GONE
        } else {
            holder.followImageView.visibility = View.VISIBLE
        }

        // Bind throws if the following flag is null. A true flag shows the followed image and a
        // false one shows the follow image.
        val following = user.getIsFollowing() ?: throw NullPointerException()
        if (following) {
            holder.followImageView.setImageResource(R.drawable.card_followed)
        } else {
            holder.followImageView.setImageResource(R.drawable.card_follow)
        }

        holder.followLayout.setOnClickListener {
            if (UserSettings.isAnonymousUser()) {
                showSB()
                addAction()
                updateText("You need to login to proceed")
                dismissDuration()
                return@setOnClickListener
            }
            // Tapping an already followed user does nothing. Otherwise the request is started and
            // the user is marked followed at once, without waiting for a result, and then the card
            // is removed.
            if (!user.getIsFollowing()) {
                val api = UserAPI.Follow(user)
                api.start()
                user.setIsFollowing(true)
                mAdapter.removeSuggestedUserModelFromAdapter(suggestedUserViewModel ?: throw NullPointerException())
                AnalyticsUtils.logUserFollowed(user,
                        "Feed")
            }
        }

        holder.removeSuggestedUser.visibility = View.GONE
        // Anonymous users see the login snackbar; everyone else has this card removed from the
        // adapter.
        holder.removeSuggestedUser.setOnClickListener {
            if (UserSettings.isAnonymousUser()) {
                Utils.showLoginSnackbar(mContext)
                return@setOnClickListener
            }
            mAdapter.removeSuggestedUserModelFromAdapter(suggestedUserViewModel ?: throw NullPointerException())
        }
    }


    /**
     * Looks up the seven views used by bind through the base holder's bind delegate.
     */
    class SuggestedUserViewHolder : NewBaseEpoxyHolder() {
        val userImageView by bind<SimpleDraweeView>(R.id.image_user)
        val nameTextView by bind<TextView>(R.id.text_user_name)
        val descTextView by bind<TextView>(R.id.text_country_desc)
        val followImageView by bind<ImageView>(R.id.image_follow)
        val removeSuggestedUser by bind<FrameLayout>(R.id.remove_suggested)
        val followLayout by bind<LinearLayout>(R.id.layout_follow)
        val backgroundView by bind<View>(R.id.background_view)
    }
}
