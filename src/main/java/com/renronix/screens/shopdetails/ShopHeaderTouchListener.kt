/*
 * Passes every touch on a view to a GestureDetector, so that the detector can recognise gestures.
 */
package com.renronix.screens.shopdetails

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

internal class ShopHeaderTouchListener(private val gdt: GestureDetector) : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        gdt.onTouchEvent(motionEvent)
        // Returning true claims every event, including the first ACTION_DOWN, so the detector gets
        // the full gesture stream.
        return true
    }
}
