/*
 * Builds one full-width row of a user ranking list as an Epoxy model. Each row shows a photo, the
 * name with an official badge, a medal for places 1 to 3, a rank and points, and a tap that opens
 * the user's details. Rows with a real index show that index and the user's total points. Index -1
 * is the signed-in user's own row, whose rank and points come from a points request for the
 * selected country, picked by `type`. That request runs once at construction and again in bind
 * while myRank or myPoints is empty; its callback fills those shared fields and writes to views
 * only while boundHolder still matches.
 */
package com.renronix.viewmodels

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.android.volley.Response
import com.facebook.drawee.view.SimpleDraweeView
import com.renronix.R
import com.renronix.models.Point
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.screens.UserDetailsActivity
import com.renronix.utils.ImageUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings

import org.json.JSONObject

class UserRankingViewModel constructor(
        var context: Context,
        var user: User,
        var index: Int,
        var type: String) : EpoxyModelWithHolder<UserRankingViewModel.UserRankingViewHolder>() {
    /**
     * Set when the server reports rank 0 for the chosen type, and never set back to false; bind
     * then collapses the row and its top padding.
     */
    private var hideUser = false
    /**
     * Stays empty until a points response arrives, and bind treats empty as "fetch again"; if type
     * matches neither known value, this and myPoints stay empty.
     */
    private var myRank= ""
    private var myPoints= ""
    /**
     * The holder this model is currently bound to, or null once it has been unbound.
     */
    private var boundHolder: UserRankingViewHolder? = null

    init {
        // Index -1 marks the current user's own row, whose rank is fetched separately
        if (index == -1) {
            // The request is asynchronous, so the first bind can run before it answers and will
            // start its own request; errors are ignored and leave the fields empty.
            UserAPI.PointDetails(UserSettings.getUserId(), UserSettings.getSelectedCountryCode(), Response.Listener<JSONObject> { response ->
                if (response != null) {
                    val point = Point(response, UserSettings.getSelectedCountryCode())
                    // Example: with "type_this_month" and rankThisMonth 0, myRank becomes "N/A"
                    // and the row is hidden; with rankThisMonth 12 it becomes "12".
                    if (type == "type_all_time"){
                        if (point.rankAllTime == 0) {
                            myRank = "N/A"
                            hideUser = true
                        } else{
                            myRank = point.rankAllTime.toString()
                        }
                        myPoints =  point.pointsAllTime.toString()
                    }else if (type == "type_this_month"){
                        if (point.rankThisMonth == 0) {
                            myRank = "N/A"
                            hideUser = true
                        } else{
                            myRank =  point.rankThisMonth.toString()
                        }
                        myPoints =  point.pointsThisMonth.toString()
                    }
                }
            }, Response.ErrorListener {}).start()}
    }


    override fun getDefaultLayout(): Int {
        return R.layout.viewmodel_user_ranking
    }

    override fun createNewHolder(): UserRankingViewHolder {
        return UserRankingViewHolder()
    }

    override fun bind(holder: UserRankingViewHolder) {
        boundHolder = holder
        ImageUtils.setDraweeImage(holder.userImageView, "", 80)
        if (StringUtils.isValid(user.profilePhotoUrl)) {

            ImageUtils.setDraweeImage(holder.userImageView, user.profilePhotoUrl, 80)
        } else {
            // With no valid photo URL, a letter image built from the display name is used as the
            // placeholder.
            holder.userImageView.hierarchy.setPlaceholderImage(ImageUtils.createLetterImage(context, user.displayName))

        }
        val displayName = user.displayName
        if (user.isOfficial) {
            // The trailing space keeps the name apart from the official badge drawn at the end of
            // the text.
            holder.titleTextView.text = "$displayName "
            holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_official, 0)
        } else {
            holder.titleTextView.text = displayName
            holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        holder.medalImageView.visibility = View.VISIBLE
        // Example: index 2 shows the silver medal, while index 4 or -1 hides the medal.
        when (index) {
            1 -> holder.medalImageView.setImageResource(R.drawable.ranking_medal_gold)
            2 -> holder.medalImageView.setImageResource(R.drawable.ranking_medal_silver)
            3 -> holder.medalImageView.setImageResource(R.drawable.ranking_medal_bronze)
            else -> holder.medalImageView.visibility = View.GONE
        }
        if (index == -1) {

                // When no points are cached yet, the description keeps whatever text the view
                // already had until the response arrives.
                if (myPoints.isNotEmpty()) {
                    holder.descriptionTextView.text = "$myPoints points"
                }
                // "~" stands in until the response. The callback checks the holder, so a late
                // answer never writes into a view that was unbound or reused. The cached fields
                // are still updated, so the next bind takes the else branch without a request.
                if (myRank.isEmpty() || myPoints.isEmpty()){
                    holder.rankingNumberTextView.text = "~"
                    holder.topPadding.visibility = View.VISIBLE
                    UserAPI.PointDetails(UserSettings.getUserId(), UserSettings.getSelectedCountryCode(), Response.Listener<JSONObject> { response ->
                        if (response != null) {
                            // This is evaluated when the response arrives, not when the request
                            // was sent.
                            val isCurrent = boundHolder === holder
                            val point = Point(response, UserSettings.getSelectedCountryCode())
                            if (type == "type_all_time") {
                                if (point.rankAllTime == 0) {
                                    if (isCurrent) holder.rankingNumberTextView.text = "N/A"
                                    myRank = "N/A"
                                    hideUser = true
                                } else {
                                    if (isCurrent) holder.rankingNumberTextView.text = point.rankAllTime.toString()
                                    myRank = point.rankAllTime.toString()
                                }
                                if (isCurrent) holder.descriptionTextView.text = point.pointsAllTime.toString() + " points"
                                myPoints = point.pointsAllTime.toString()
                            } else if (type == "type_this_month") {
                                if (point.rankThisMonth == 0) {
                                    if (isCurrent) holder.rankingNumberTextView.text = "N/A"
                                    myRank = "N/A"
                                    hideUser = true
                                } else {
                                    if (isCurrent) holder.rankingNumberTextView.text = point.rankThisMonth.toString()
                                    myRank = point.rankThisMonth.toString()
                                }
                                if (isCurrent) holder.descriptionTextView.text = point.pointsThisMonth.toString() + " points"
                                myPoints = point.pointsThisMonth.toString()
                            }
                        }
                    }, Response.ErrorListener {}).start()


                }else {
                    // Both values are cached, so no request is made.
                    holder.rankingNumberTextView.text = myRank
                    holder.topPadding.visibility = View.VISIBLE
                }

        } else {
            holder.rankingNumberTextView.text = "$index"
            holder.topPadding.visibility = View.GONE
            // Points are truncated, not rounded: 152.7 shows as "152 points".
            holder.descriptionTextView.text = "${user.totalPoints.toInt()} points"
        }

        holder.backgroundView.setOnClickListener {
            UserSettings.setFinishState(false)
            UserDetailsActivity.openActivity(context, user.idString)

        }

        // The signed-in user's row is highlighted by comparing ids as strings.
        if (user.id.toString() == UserSettings.getUserId()) {
            holder.backgroundView.setBackgroundResource(R.drawable.btn_notification_unread)
        } else {
            holder.backgroundView.setBackgroundResource(R.drawable.btn_notification_read)
        }
        // This runs last so it overrides the padding set above. A hideUser set by a callback after
        // this point only takes effect on the next bind.
        if (hideUser) {

            holder.topPadding.visibility = View.GONE
            holder.backgroundView.visibility = View.GONE
        } else {

            holder.backgroundView.visibility = View.VISIBLE
            if (index == -1) {

                holder.topPadding.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The holder is cleared only if it is still this model's, so pending callbacks stop writing to
     * it.
     */
    override fun unbind(holder: UserRankingViewHolder) {
        super.unbind(holder)
        if (boundHolder === holder) {
            boundHolder = null
        }
    }

    /**
     * Each row takes the full width of a grid layout.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    class UserRankingViewHolder : NewBaseEpoxyHolder() {
        val rankingNumberTextView: TextView by bind(R.id.text_ranking_number)
        val userImageView: SimpleDraweeView by bind(R.id.image_user)
        val titleTextView: TextView by bind(R.id.text_title)
        val descriptionTextView: TextView by bind(R.id.text_description)
        val medalImageView: ImageView by bind(R.id.image_medal)
        val backgroundView: View by bind(R.id.background_view)
        val topPadding: LinearLayout by bind(R.id.top_padding)
    }
}
