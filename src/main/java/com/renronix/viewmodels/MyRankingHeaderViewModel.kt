/*
 * Builds a full-width header that shows the user's level, monthly and all-time rank, and progress
 * toward the next level. bind fills the text views from user.point and starts a
 * ProgressBarAnimation on the seek bar. That inner class reads the outer user on every frame to
 * work out the points label and moves the label along with the thumb. getSpanSize returns the
 * whole span count, so in a grid the header takes a full row.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.content.res.Resources
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.SeekBar
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.models.User
import com.renronix.utils.FormatUtils
import com.renronix.utils.LocationUtils
import com.renronix.utils.UserSettings

class MyRankingHeaderViewModel(
  var activity: Activity,
  var user: User
) :
  EpoxyModelWithHolder<MyRankingHeaderViewModel.MyRankingHeaderViewHolder>() {

  override fun bind(holder: MyRankingHeaderViewHolder) {
    val point = user.point
    holder.textSelectedCountry.text = "Your stats in " + LocationUtils.getCountryNameByCode(activity, UserSettings.getSelectedCountryCode()) + ":"
    holder.textLevelCount.text = point.level.toString()
    // A rank of 0 is shown as "N/A" instead of the number; the same rule applies to the all-time
    // rank below.
    if (point.rankThisMonth == 0) {
      holder.textRankingCount.text = "N/A"
    } else {
      holder.textRankingCount.text = point.rankThisMonth.toString()
    }
    if (point.rankAllTime == 0) {
      holder.textRankingAllCount.text = "N/A"
    } else {
      holder.textRankingAllCount.text = point.rankAllTime.toString()
    }

    // Point progress bar.
    val animation =
      ProgressBarAnimation(
        holder.mPointsProgressBar,
        holder.mPointsProgressBarNumber, 0, point.levelUpProgress
      )
    // Duration scales with the target, so the fill moves at the same speed whatever the progress:
    // 40 gives 800 ms and 100 gives 2000 ms.
    animation.duration = (point.levelUpProgress / 100.0 * 2000).toLong()
    holder.mPointsProgressBar.startAnimation(animation)

    holder.mPointsProgressBarStart.text = FormatUtils.formatInt(point.pointsCurrentLevel).toString()
    holder.mPointsProgressBarEnd.text = FormatUtils.formatInt(point.pointsNextLevel).toString()
  }

  override fun createNewHolder(): MyRankingHeaderViewHolder {
    return MyRankingHeaderViewHolder()
  }

  override fun getDefaultLayout(): Int {
    return R.layout.viewmodel_my_ranking_header
  }

  override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
    return totalSpanCount
  }

  class MyRankingHeaderViewHolder : NewBaseEpoxyHolder() {
    val textSelectedCountry: TextView by bind(R.id.text_selected_country)
    val textLevelCount: TextView by bind(R.id.text_level_count)
    val textRankingCount: TextView by bind(R.id.text_ranking_count)
    val textRankingAllCount: TextView by bind(R.id.text_ranking_all_count)
    val mPointsProgressBar: SeekBar by bind(R.id.point_progress_bar)
    val mPointsProgressBarNumber: TextView by bind(R.id.point_progress_bar_number)
    val mPointsProgressBarStart: TextView by bind(R.id.point_progress_bar_start)
    val mPointsProgressBarEnd: TextView by bind(R.id.point_progress_bar_end)
  }

  inner class ProgressBarAnimation(
    private val progressBar: SeekBar,
    private val progressBarNumber: TextView, private val from: Int, private val to: Int
  ) : Animation() {

    override fun applyTransformation(
      interpolatedTime: Float,
      t: Transformation
    ) {
      super.applyTransformation(interpolatedTime, t)
      val value = from + (to - from) * interpolatedTime
      progressBar.progress = value.toInt()
      // Scales pointsAllTime by the share of the animation reached. With a target of 60, a current
      // value of 30 and 1,000 points all time, the label reads 500 pts, and at the end it reaches
      // pointsAllTime.
      val pointsToDisplay: Int = ((value / user.point.levelUpProgress) * (user.point.pointsAllTime)).toInt()
      progressBarNumber.text = FormatUtils.formatInt(pointsToDisplay).toString() + " pts"
      // Keep the label centred above the seek bar thumb.
      if (value.toInt() == 0) {
        // At value 0 the computed label would be 0, so it shows pointsCurrentLevel instead. The
        // label is placed at a fixed 33 dp, converted with the system density, minus half its
        // width so it is centred.
        val labelX = (33 * Resources.getSystem().displayMetrics.density) - (progressBarNumber.width / 2)
        progressBarNumber.x = labelX
        progressBarNumber.text = FormatUtils.formatInt(user.point.pointsCurrentLevel).toString() + " pts"
      } else {
        // Otherwise the label follows the thumb. At density 2, with the thumb's left edge at 100
        // px and an 80 px label, x = 62 + 100 - 40 = 122.
        val labelX = (31 * Resources.getSystem().displayMetrics.density) + progressBar.thumb.bounds.left - (progressBarNumber.width / 2)
        progressBarNumber.x = labelX
      }
    }
  }
}
