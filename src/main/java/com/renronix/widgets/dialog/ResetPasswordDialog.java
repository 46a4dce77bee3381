/*
 * Asks the user for an e-mail address, sends a password reset request for it and reports the
 * outcome. openDialog passes the starting address in the fragment arguments, onCreateDialog builds
 * the alert and a progress dialog, and onStart attaches the Reset handler, which validates the
 * address before calling startResetPassword. The request's callbacks close the progress dialog and
 * then either replace this dialog with a success alert or show a toast explaining the failure.
 */
package com.renronix.widgets.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.renronix.R;
import com.renronix.networking.UserAPI;
import com.renronix.utils.StringUtils;
import com.renronix.utils.Utils;

import java.util.Objects;

import org.json.JSONObject;

public class ResetPasswordDialog extends DialogFragment {

    private ProgressDialog mProgressDialog;
    private TextInputEditText mEmailEditText;

    /**
     * The address travels as the "initialEmail" argument, which onCreateDialog reads back, because
     * fragment arguments are kept when the system re-creates the fragment.
     */
    public static void openDialog(Activity activity, String email) {
        Bundle b = new Bundle();
        b.putString("initialEmail", email);

        ResetPasswordDialog dialog = new ResetPasswordDialog();
        dialog.setArguments(b);
        dialog.show(activity.getFragmentManager(), null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reset_password, null);

        mEmailEditText = view.findViewById(R.id.input_email);
        String initialEmail = getArguments().getString("initialEmail");
        mEmailEditText.setText(initialEmail);

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        // The user cannot close this while the reset request runs. Both the success and error
        // paths dismiss it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Resetting...");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both buttons get null listeners here. The Reset behavior is attached in onStart, and
        // Cancel dismisses the dialog through the default button handling.
        builder.setView(view)
                .setPositiveButton("Reset", null)
                .setNegativeButton("Cancel", null);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setCancelable(false);
            // Listener is set here so that the dialog stays open while the e-mail is invalid
            Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {
                String email = Objects.requireNonNull(mEmailEditText.getText()).toString().trim();

                boolean validEmail = StringUtils.isValid(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
                if (validEmail) {
                    mEmailEditText.setError(null);
                    startResetPassword(email);
                    mProgressDialog.show();
                } else {
                    mEmailEditText.setError("Plese enter valid email address.");
                }
            });
        }
    }

    /**
     * On success the progress dialog is dismissed, then this fragment, and then the success alert
     * is shown on the same activity.
     */
    private void startResetPassword(String email) {
        new UserAPI.ResetPassword(email, response -> {
            mProgressDialog.dismiss();
            dismiss();
            showFinishRegisterAlertDialog();
        }, error -> {
            mProgressDialog.dismiss();
            try {
                // Any failure inside this block, such as a missing network response or a body that
                // is not JSON with an "error" string, falls through to the connectivity message in
                // the catch.
                byte[] data = error.networkResponse.data;
                JSONObject jsonObject = new JSONObject(new String(data));
                String errorMessage = jsonObject.getString("error");
                String message;
                // Only these two server error strings get specific messages; any other value gets
                // the generic retry text.
                if (errorMessage.equals("user not exists")) {
                    message = "User not exists for given e-mail.";
                } else if (errorMessage.equals("no password for given user")) {
                    message = "Your account does not use password to login.";
                } else {
                    message = "Error occurred, please try again later.";
                }
                Utils.INSTANCE.showToastWithStatus(message);
            } catch (Exception e) {
                Utils.INSTANCE.showToastWithStatus("Error, please check your internet connection and try again.");
            }
        }).start();
    }

    private void showFinishRegisterAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Success resetting password")
                .setMessage("Please check your e-mail and click on the link to reset your password.")
                .setNeutralButton("Close", null)
                .show();
    }
}
