/*
 * Shows one shop highlight as a row in an Epoxy list and, for the UNOFFICIAL type, opens an
 * explanation dialog when the row is tapped. bind copies text, colours and icon from the
 * Highlights object into the views of a recycled holder. showOfficialExplanationPopUp inflates one
 * of two dialog layouts, wires its buttons, loads a Lottie animation from assets and tints chosen
 * layers. The animation loads asynchronously, so the dialog is usually shown before the
 * composition arrives.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.google.android.material.snackbar.Snackbar
import com.renronix.R
import com.renronix.models.Highlights
import com.renronix.models.HighlightsType
import com.renronix.models.Shop
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.Utils

/**
 * The Activity is kept so the model can inflate dialogs and start browser intents, and mShop
 * supplies the id used by the register action.
 */
class HighlightsViewModel(private val activity: Activity, private val highLights: Highlights, private val mShop: Shop) : EpoxyModelWithHolder<HighlightsViewModel.HighlightsViewViewHolder>() {

    override fun createNewHolder(): HighlightsViewViewHolder {
        return HighlightsViewViewHolder()
    }

    override fun bind(_holder: HighlightsViewViewHolder) {
        with(_holder) {
            titleTextView.text = highLights.text
            titleTextView.setTextColor(highLights.getTextColor())
            iconImageView.setImageResource(highLights.getIconResourceId())
            backgroundView.setBackgroundColor(highLights.getBackgroundColor())
            // The listener is reset in the else branch because Epoxy reuses holders, and a
            // listener from an earlier UNOFFICIAL row would otherwise stay on this view.
            if (highLights.type === HighlightsType.UNOFFICIAL) {
                backgroundView.setOnClickListener { showOfficialExplanationPopUp() }
            } else {
                backgroundView.setOnClickListener(null)
            }
        }
    }

    /**
     * registered picks the layout, the animation file, whether the link buttons are wired and
     * which layers get which tint; it defaults to false.
     */
    private fun showOfficialExplanationPopUp(registered: Boolean = false) {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        // Inflated with a null parent, so the layout's root layout params are not applied.
        var dialogLayout = inflater.inflate(R.layout.dialog_unverified_shop_explaination, null)
        if (registered) {
            dialogLayout = inflater.inflate(R.layout.dialog_verified_shop_explaination, null)
        }
        val buttonClose = dialogLayout.findViewById(R.id.button_close) as LinearLayout
        val animationView = dialogLayout.findViewById(R.id.animation_view) as LottieAnimationView

        val fileName: String
        if (registered) {
            fileName = "registered.json"
        } else {
            fileName = "unregistered.json"

            val onLoginListener = View.OnClickListener {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://business.example/dashboard/login"))
                activity.startActivity(browserIntent)
            }
            val onRegisterListener = View.OnClickListener {
                // Without a valid publicId, no browser is opened and no analytics event is logged;
                // only the toast is shown.
                if (StringUtils.isValid(mShop.publicId)) {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://business.example/claim/?id=" + mShop.publicId))
                    activity.startActivity(browserIntent)
                    AnalyticsUtils.logShopClaimButtonTapped(mShop)
                } else {
                    Utils.showToastWithStatus(activity, "Invalid id")
                }
            }
            // The unverified layout must contain all four button ids; the two login buttons share
            // one listener and the two register buttons share the other.
            dialogLayout.findViewById<Button>(R.id.button_login).setOnClickListener(onLoginListener)
            dialogLayout.findViewById<Button>(R.id.button_register).setOnClickListener(onRegisterListener)
            dialogLayout.findViewById<Button>(R.id.button_login_jp).setOnClickListener(onLoginListener)
            dialogLayout.findViewById<Button>(R.id.button_register_jp).setOnClickListener(onRegisterListener)
        }

        // Image asset folders for animations that contain images
        val map = object : HashMap<String, String>() {
            init {
                put("WeAccept.json", "Images/WeAccept")
            }
        }
        // The map lookup returns null for any file name without an entry, which leaves the view
        // with no image folder.
        animationView.imageAssetsFolder = map[fileName]
        // Loading runs asynchronously, so this callback can run after show(); a null composition
        // leaves the animation view empty.
        LottieComposition.Factory.fromAssetFileName(activity, fileName) { composition ->
            // Handle the composition
            if (composition == null) return@fromAssetFileName
            if (composition.hasImages() && TextUtils.isEmpty(animationView.imageAssetsFolder)) {
                // There are images but no image assets folder was set.
                Snackbar.make(animationView, "This animation has images and no image folder was set",
                        Snackbar.LENGTH_SHORT).show()
            }
            animationView.setComposition(composition)
            // The scale is applied after setComposition, once the composition is attached to the
            // view.
            animationView.scale = 0.2f

            if (registered) {
                val blue = Color.rgb(74, 144, 226)
                val blueFilter = PorterDuffColorFilter(
                        blue,
                        PorterDuff.Mode.SRC_ATOP)
                // A "**" KeyPath matches every content under the named layer. With SRC_ATOP, those
                // pixels are painted in the filter colour and keep their own alpha.
                animationView.addValueCallback(
                        KeyPath("Shape Layer 2", "**"),
                        LottieProperty.COLOR_FILTER,
                        LottieValueCallback(blueFilter)
                )
                animationView.addValueCallback(
                        KeyPath("Layer 1 Outlines", "**"),
                        LottieProperty.COLOR_FILTER,
                        LottieValueCallback(blueFilter)
                )
            } else {
                val orange = Color.rgb(255, 149, 0)
                val orangeFilter = PorterDuffColorFilter(orange, PorterDuff.Mode.SRC_ATOP)
                animationView.addValueCallback(
                        KeyPath("Shape Layer 3", "**"),
                        LottieProperty.COLOR_FILTER,
                        LottieValueCallback(orangeFilter)
                )
                animationView.addValueCallback(
                        KeyPath("Shape Layer 5", "**"),
                        LottieProperty.COLOR_FILTER,
                        LottieValueCallback(orangeFilter)
                )
                animationView.addValueCallback(
                        KeyPath("Shape Layer 6", "**"),
                        LottieProperty.COLOR_FILTER,
                        LottieValueCallback(orangeFilter)
                )
                animationView.addValueCallback(
                        KeyPath("triangle Outlines", "**"),
                        LottieProperty.COLOR_FILTER,
                        LottieValueCallback(orangeFilter)
                )
            }
            // After a 300 ms delay, playback resumes from the view's current progress.
            Handler().postDelayed({ animationView.resumeAnimation() }, 300)
        }

        builder.setView(dialogLayout)
        val alertDialog = builder.create()
        // Clears the window background, so only what the inflated layout draws is visible.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        buttonClose.setOnClickListener { alertDialog.dismiss() }
        // Back presses and outside taps do not close the dialog. buttonClose is the only listener
        // here that dismisses it; the link buttons leave it open.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * The row layout supplies the ids that the holder's three fields look up.
     */
    override fun getDefaultLayout(): Int = R.layout.viewmodel_highlights

    /**
     * Each field is resolved through the base holder's bind delegate from the row layout above.
     */
    inner class HighlightsViewViewHolder : NewBaseEpoxyHolder() {
        val titleTextView: TextView by bind(R.id.text_title)
        val iconImageView: ImageView by bind(R.id.image_icon)
        val backgroundView: LinearLayout by bind(R.id.layout_background)
    }
}
