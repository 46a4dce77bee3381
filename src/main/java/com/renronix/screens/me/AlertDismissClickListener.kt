/*
 * Closes the wrapped AlertDialog whenever a view it is attached to is clicked.
 */
package com.renronix.screens.me

import android.view.View
import androidx.appcompat.app.AlertDialog

class AlertDismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
