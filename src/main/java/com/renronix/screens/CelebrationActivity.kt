/*
 * Shows a celebration screen with two confetti streams and the user's points level, points gained
 * and total points, read from UserSettings. Tapping the background closes the screen.
 */
package com.renronix.screens

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.renronix.R
import com.renronix.utils.LocationUtils
import com.renronix.utils.UserSettings

import kotlinx.android.synthetic.main.activity_celebration.*

import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

class CelebrationActivity  : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_celebration)

        // post delays the setup until the view is laid out, so viewKonfetti.width is its measured
        // width and not zero. The emitter then spans from 50 left of the view to 50 past its right
        // edge, just above the top edge. It streams 300 particles per second for 5000 ms, and each
        // particle lives 2000 ms.
        viewKonfetti.post {
            viewKonfetti.build()
                .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                .setDirection(0.0, 359.0)
                .setSpeed(4f, 7f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(Size(12), Size(16, 6f))
                .setPosition(-50f, viewKonfetti.width + 50f, -50f, -50f)
                .stream(300, 5000L)
        }

        // This second stream matches the first except that its direction range is given as 359 to
        // 0.
        viewKonfetti.post {
            viewKonfetti.build()
                .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                .setDirection(359.0, 0.0)
                .setSpeed(4f, 7f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(Size(12), Size(16, 6f))
                .setPosition(-50f, viewKonfetti.width + 50f, -50f, -50f)
                .stream(300, 5000L)
        }

        // The level line names the country for the country code stored with the points, for
        // example "LEVEL 3 IN" followed by that country's name.
        textLevel.text = "LEVEL ${UserSettings.getPointsCurrentLevel()} IN ${LocationUtils.getCountryNameByCode(this, UserSettings.getPointsCountryCode())}"
        textPointsEarned.text = "Points earned: ${UserSettings.getPointsGained()}"
        textTotalPoints.text = "Total points: ${UserSettings.getPointsTotal()}"

        // A tap anywhere on the background dismisses the screen.
        backgroundView.setOnClickListener {
            finish()
        }
    }

    companion object {
        fun openActivity(context: Context) {
            val intent = Intent(context, CelebrationActivity::class.java)
            context.startActivity(intent)
        }
    }
}
