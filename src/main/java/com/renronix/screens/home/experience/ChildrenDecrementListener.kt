/*
 * Lowers the children count in an EditText by one and recomputes the children price from a
 * per-child price, writing it to the passed DoubleRef, the activity's mChildrenPrice and a price
 * label.
 */
package com.renronix.screens.home.experience

import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ChildrenDecrementListener(private val activity: BookTourActivity, private val numberText: EditText, private val totalPrice: Ref.DoubleRef, private val price: Double, private val priceDialogText: TextView) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // An empty field counts as 0
        var count = if (numberText.text.toString() == "") 0 else numberText.text.toString().toInt() - 1
        // From "0" the step gives -1 and is skipped, so the count stays at 0.
        if (count >= 0 && count >= 0 && count <= 10) {
            numberText.setText("" + count)
            totalPrice.element = price * count
            activity.mChildrenPrice = totalPrice.element
            priceDialogText.text = "¥ " + activity.decimalFormat.format(totalPrice.element)
        }
        if (numberText.text.toString() == "0") {
            activity.mChildrenPrice = 0.0
            priceDialogText.text = "¥0"
        }
    }
}
