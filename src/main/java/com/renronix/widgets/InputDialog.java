package com.renronix.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.renronix.listeners.InputDialogListener;
import com.renronix.utils.DisplayUtils;

/**
 * Dialog with one text field for writing the details of a report item.
 */
public class InputDialog {

    /**
     * The field starts with details and shows placeholder as its hint. isPhone switches the
     * keyboard to a phone pad. Submit hands the text to the listener as typed, even when empty;
     * Cancel hands nothing.
     */
    public static void openEditDialog(Context context, String title, String details, String placeholder,
                                      boolean isPhone, InputDialogListener listener) {
        EditText editText = new EditText(context);
        editText.setText(details);
        editText.setHint(placeholder);
        editText.setInputType(isPhone
                ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setSelection(editText.getText().length());

        // The field is wrapped so that it keeps the dialog's side margins.
        FrameLayout container = new FrameLayout(context);
        int margin = DisplayUtils.dpToPx(context, 20);
        container.setPadding(margin, 0, margin, 0);
        container.addView(editText);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(container)
                .setPositiveButton("Submit", (dialog, which) ->
                        listener.didSubmitDetailsText(editText.getText().toString()))
                .setNegativeButton("Cancel", null)
                .show();
    }
}
