/*
 * Raises the children count in an EditText by one, capped at 10, and writes the resulting price to
 * the passed DoubleRef, the activity's mChildrenPrice and a price label.
 */
package com.renronix.screens.home.experience

import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ChildrenIncrementListener(private val activity: BookTourActivity, private val numberText: EditText, private val totalPrice: Ref.DoubleRef, private val price: Double, private val priceDialogText: TextView) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // An empty field counts as 0
        var count = if (numberText.text.toString() == "") 0 else numberText.text.toString().toInt() + 1

        // From "10" the step gives 11 and is rejected, while an empty field is set to "0" rather
        // than 1.
        if (count < 11 && count >= 0 && count <= 10) {
            numberText.setText("" + count)
            totalPrice.element = price * count
            activity.mChildrenPrice = totalPrice.element
            priceDialogText.text = "¥ " + activity.decimalFormat.format(totalPrice.element)
        }
    }
}
