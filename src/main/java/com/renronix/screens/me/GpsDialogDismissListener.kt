/*
 * Dismisses the dialog when any of its buttons is clicked, whatever the button index.
 */
package com.renronix.screens.me

import android.content.DialogInterface

object GpsDialogDismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
