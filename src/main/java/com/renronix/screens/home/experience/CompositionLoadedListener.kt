/*
 * Lottie callback that installs a loaded composition on its view and recolors it. A null
 * composition is ignored. A composition that has images but no image assets folder set only raises
 * a Snackbar warning and still loads. After setting the composition and a 1.7 scale, it tints two
 * layer trees through color-filter value callbacks, then resumes playback 300 ms later.
 */
package com.renronix.screens.home.experience

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Handler
import android.text.TextUtils
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.OnCompositionLoadedListener
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.google.android.material.snackbar.Snackbar

internal class CompositionLoadedListener(private val animationView: LottieAnimationView) : OnCompositionLoadedListener {
    override fun onCompositionLoaded(composition: LottieComposition?) {
        if (composition == null) {
            return
        }

        if (composition.hasImages() && TextUtils.isEmpty(animationView.imageAssetsFolder)) {
            Snackbar.make(
                animationView,
                "This animation has images and no image folder was set",
                Snackbar.LENGTH_LONG
            )
                .show()
        }

        animationView.setComposition(composition)
        animationView.scale = 1.7f

        // Color Circle BG
        var color = Color.rgb(0xBB, 0xF2, 0xD4)
        var filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        // The "**" segment extends the filter to every descendant under the named layer, and
        // SRC_ATOP tints only the layer's drawn pixels.
        animationView.addValueCallback(
            KeyPath("形状图层 1", "**"),
            LottieProperty.COLOR_FILTER,
            LottieValueCallback(filter)
        )

        // Color Check
        color = Color.rgb(0x24, 0xA0, 0x59)
        filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        animationView.addValueCallback(
            KeyPath("对勾", "**"),
            LottieProperty.COLOR_FILTER,
            LottieValueCallback(filter)
        )

        // The no-argument Handler posts to the calling thread's Looper.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                animationView.resumeAnimation()
            }
        }, 300)
    }
}
