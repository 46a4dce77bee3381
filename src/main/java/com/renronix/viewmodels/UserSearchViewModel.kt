/*
 * Builds one row of a user search result as an Epoxy model, showing the photo, name, a "N reviews,
 * M followers" line, a tap to open details, and a follow toggle. The toggle is hidden on the
 * signed-in user's own row. A tap on it updates the User object and the views at once, sends a
 * follow or unfollow request, adjusts the follower count locally and logs analytics. Anonymous
 * users get a login snackbar instead. handleUserFollow styles the button from a boolean for both
 * bind and the click path.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.screens.UserDetailsActivity
import com.renronix.screens.me.FindAndFollowFriendActivity
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.ImageUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils

import timber.log.Timber

class UserSearchViewModel constructor(private val activity: Activity, private val user: User, private val index: Int) : EpoxyModelWithHolder<UserSearchViewModel.ViewHolder>() {

    override fun bind(holder: ViewHolder) {

        ImageUtils.setDraweeImage(holder.mImageView, user.profilePhotoUrl, 80)


        holder.mName.text = user.displayName

        // The review count is truncated to an int, and the follower count is printed as stored.
        holder.mDetail.text = user.reviewCount.toInt().toString() + " reviews, " + user.followerCount + " followers"


        holder.mView.setOnClickListener{
            UserDetailsActivity.openActivity(activity, user.id.toString()) }

        // The ids are compared as strings.
        holder.mLayoutFollow.visibility = if (UserSettings.getUserId() == user.id.toString()) View.GONE else View.VISIBLE
        val isFollowing = user.isFollowing
        handleUserFollow(isFollowing, holder)
        holder.mLayoutFollow.setOnClickListener{ followBtnClicked(user, holder)}
    }

    private fun followBtnClicked(user: User, holder: ViewHolder) {
        val userId  = UserSettings.getUserId()

        // The signed-in user's own id and id 1 are never followed; a tap opens the find-and-follow
        // screen instead.
        if (user.id.toString() != userId && user.id != 1) {
            if (!UserSettings.isAnonymousUser()) {
                val isFollowing = user.isFollowing
                if (isFollowing) {
                    Timber.d("Unfollow user..")
                    // State, button and count change before the request is sent, and nothing here
                    // waits on or reacts to its outcome.
                    user.isFollowing =  false
                    handleUserFollow(false, holder)
                    UserAPI.Unfollow(user).start()
                    // Example: 10 followers and 3 reviews become "3 reviews, 9 followers".
                    user.followerCount = user.followerCount.toInt() -1
                    holder.mDetail.text = user.reviewCount.toInt().toString()  + " reviews, " + user.followerCount + " followers"
                    AnalyticsUtils.logUserUnfollowed(user, "User Profile")

                } else {
                    Timber.d("Follow user..")
                   user.isFollowing =  true
                    handleUserFollow(true, holder)
                    UserAPI.Follow(user).start()
                        // Example: 9 followers become 10, and the detail line is rewritten the
                        // same way as on unfollow.
                        user.followerCount = user.followerCount.toInt() +1
                    holder.mDetail.text = user.reviewCount.toInt().toString()  + " reviews, " + user.followerCount + " followers"

                    AnalyticsUtils.logUserFollowed(user, "User Profile")


                }

            } else {
                Utils.showLoginSnackbar(activity)
            }

        } else {
            FindAndFollowFriendActivity.openActivity(activity)
        }
    }

    private fun handleUserFollow(isFollow: Boolean, holder: ViewHolder) {
        if (isFollow) {
            holder.mLayoutFollow.setBackgroundResource(R.drawable.background_followed)
            holder.mImageFollow.setImageResource(R.drawable.card_followed)
            // An opaque white tint is applied on the followed background.
            holder.mImageFollow.setColorFilter(Color.argb(255, 255, 255, 255))

        } else {
            holder.mLayoutFollow.setBackgroundResource(R.drawable.background_follow)
            holder.mImageFollow.setImageResource(R.drawable.card_follow)
            // The tint is cleared so a reused view does not keep the white tint from a followed
            // state.
            holder.mImageFollow.clearColorFilter()


        }
    }

    override fun getDefaultLayout(): Int = R.layout.list_item_user
    override fun createNewHolder(): ViewHolder = ViewHolder()


    class ViewHolder : NewBaseEpoxyHolder() {
        val mView: RelativeLayout by bind(R.id.view)
        val  mImageView: SimpleDraweeView by  bind(R.id.image)
        val  mName: TextView by  bind(R.id.name)
        val  mEmpty: TextView by bind(R.id.empty)
        val  mDetail: TextView by bind(R.id.detail)
        val  mLayoutFollow : LinearLayout by bind(R.id.follow_layout)
        val  mImageFollow : ImageView by   bind(R.id.follow_image)
    }
}
