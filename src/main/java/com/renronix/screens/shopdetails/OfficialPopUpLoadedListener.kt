/*
 * Finishes setting up a Lottie animation view once its composition has loaded. It warns in a
 * snackbar if the animation needs images but the view has no image folder. It then sets the
 * composition, shrinks it and tints named layers with one of two colour filters chosen by the
 * registered flag. Playback resumes 300 ms later. The listener holds the view and the flag for a
 * single load.
 */
package com.renronix.screens.shopdetails

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Handler
import android.text.TextUtils
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.OnCompositionLoadedListener
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.google.android.material.snackbar.Snackbar

internal class OfficialPopUpLoadedListener(private val animationView: LottieAnimationView, private val registered: Boolean) : OnCompositionLoadedListener {

    override fun onCompositionLoaded(composition: LottieComposition?) {
        // A failed load gives null, and the view is then left untouched.
        if (composition == null) {
            return
        }

        // The check runs before setComposition, so a missing folder is reported even though the
        // composition is still applied afterwards.
        if (composition.hasImages() && TextUtils.isEmpty(animationView.imageAssetsFolder)) {
            Snackbar
                .make(
                    animationView, "This animation has images and no image folder was set",
                    Snackbar.LENGTH_LONG
                )
                .show()
        }

        animationView.setComposition(composition)
        // Scale 0.2 draws the composition at one fifth of its own size.
        animationView.scale = 0.2f

        // Each branch tints a different set of layer names. Layers not listed keep their own
        // colours, and a KeyPath that matches nothing changes nothing.
        if (registered) {
            val color = Color.rgb(74, 144, 226)
            val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)

            // The "**" wildcard applies the filter to every child of the named layer.
            animationView.addValueCallback(KeyPath("Shape Layer 2", "**"), LottieProperty.COLOR_FILTER, LottieValueCallback(colorFilter))
            animationView.addValueCallback(KeyPath("Layer 1 Outlines", "**"), LottieProperty.COLOR_FILTER, LottieValueCallback(colorFilter))

        } else {
            val color = Color.rgb(255, 149, 0)
            val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)

            animationView.addValueCallback(KeyPath("Shape Layer 3", "**"), LottieProperty.COLOR_FILTER, LottieValueCallback(colorFilter))
            animationView.addValueCallback(KeyPath("Shape Layer 5", "**"), LottieProperty.COLOR_FILTER, LottieValueCallback(colorFilter))
            animationView.addValueCallback(KeyPath("Shape Layer 6", "**"), LottieProperty.COLOR_FILTER, LottieValueCallback(colorFilter))
            animationView.addValueCallback(KeyPath("triangle Outlines", "**"), LottieProperty.COLOR_FILTER, LottieValueCallback(colorFilter))
        }

        // The delayed resume runs on the thread that created the Handler, 300 ms after the
        // callbacks were added.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                animationView.resumeAnimation()
            }
        }, 300)
    }
}
