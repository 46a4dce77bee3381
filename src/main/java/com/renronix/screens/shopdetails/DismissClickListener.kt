/*
 * Click listener that dismisses the given alert dialog on any click.
 */
package com.renronix.screens.shopdetails

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
