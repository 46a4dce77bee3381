/*
 * Presents a string array as a spinning NumberPicker wheel inside an AlertDialog and reports the
 * chosen string through Listener when Done is pressed. The companion open puts the title and items
 * into the arguments bundle, attaches the listener to the new instance and shows the fragment.
 * onCreateDialog later reads those arguments back, maps picker indices onto the items and wires up
 * the Done button. The listener is not in the bundle, so an instance recreated by the system has
 * none, and the isInitialized check then skips the callback.
 */
package com.renronix.widgets.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.NumberPicker
import com.renronix.R

class ListDialog: DialogFragment() {

    companion object {
        private val ARGS_TITLE = "args_title"
        private val ARGS_LIST_ITEMS = "args_list"

        /**
         * Shows the dialog through the activity's fragment manager; the listener goes straight
         * onto the new instance rather than into the arguments bundle.
         */
        fun open(activity: Activity, title: String, listItems: Array<String>, listener: Listener) {
            val listDialog: ListDialog
            val args = Bundle()
            args.putString(ARGS_TITLE, title)
            args.putStringArray(ARGS_LIST_ITEMS, listItems)
            listDialog = ListDialog()
            listDialog.listener = listener
            listDialog.arguments = args
            listDialog.show(activity.fragmentManager, null)
        }
    }

    interface Listener {
        fun onSelectedItem(item: String)
    }

    /**
     * Set only by open; lateinit stays uninitialized on a recreated instance.
     */
    private lateinit var listener: Listener
    private var numberPicker: NumberPicker? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view: View = LayoutInflater.from(activity).inflate(R.layout.dialog_number, null)
        numberPicker = view.findViewById(R.id.number_picker)

        val args = arguments
        val listItems = args.getStringArray(ARGS_LIST_ITEMS)
        val title = args.getString(ARGS_TITLE)

        numberPicker?.displayedValues = listItems
        numberPicker?.minValue = 0
        // Indices run from 0 to size - 1, so with three items the wheel spans 0..2 and each index
        // shows the matching displayedValues entry.
        numberPicker?.maxValue = listItems.size - 1
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // wheel can only be spun, not typed into.
        numberPicker?.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        numberPicker?.wrapSelectorWheel = true

        return AlertDialog.Builder(activity)
                                .setView(view)
                                .setTitle(title)
                                .setPositiveButton("Done", object: DialogInterface.OnClickListener {
                                    override fun onClick(p0: DialogInterface?, p1: Int) {
                                        // The picker value is the index into listItems because
                                        // displayedValues mirrors that same array.
                                        val selectedItem = listItems[numberPicker!!.value]
                                        if (::listener.isInitialized) listener.onSelectedItem(selectedItem)
                                    }
                                })
                                .create()
    }
}
