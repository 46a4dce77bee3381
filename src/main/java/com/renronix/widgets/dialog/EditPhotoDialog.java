/*
 * Lets the user change a photo's rotation, caption and category, and saves them through two server
 * requests. openDialog hands the Photo over as a sticky EventBus event and onCreate takes it off
 * again, so the dialog depends on that handoff rather than on arguments. onCreateDialog fills the
 * views from the photo. onStart rewires Save so the dialog stays open until the edit succeeds.
 * submitEdit sends the edit and, separately, any turn of the photo. On success the shared Photo is
 * updated and reported together with the dialog's angle.
 */
package com.renronix.widgets.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.events.SubmissionEvents;
import com.renronix.models.Photo;
import com.renronix.networking.PhotoAPI;
import com.renronix.utils.ImageUtils;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.utils.Utils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class EditPhotoDialog extends DialogFragment {

    private TextView resetButton;
    private TextView rotateButton;
    private EditText captionEditText;
    private RadioGroup radioGroup;
    private SimpleDraweeView photoImageView;
    private ProgressDialog mProgressDialog;

    private Photo mPhoto;
    /**
     * Angle shown in the dialog; rotate steps it by 90 and turns 360 into 0, while
     * mPhoto.rotationAngle holds the angle the server last accepted.
     */
    private int rotationAngle = 0;

    private Listener listener;

    public static void openDialog(Activity activity, Photo photo, Listener listener) {
        if (photo != null)
            EventBus.getDefault().postSticky(photo);

        EditPhotoDialog dialog = new EditPhotoDialog();
        dialog.setListener(listener);
        dialog.show(activity.getFragmentManager(), null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removing the sticky event both reads the photo and clears it, so a later dialog can't
        // pick up this one.
        mPhoto = EventBus.getDefault().removeStickyEvent(Photo.class);
        if (mPhoto == null) {
            Utils.INSTANCE.showToastWithStatus("Can't edit photo, please try again");
            // No dialog is built, since onCreateDialog needs the photo.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_photo, null);

        photoImageView = dialogView.findViewById(R.id.photo_image);
        resetButton = dialogView.findViewById(R.id.button_reset);
        LinearLayout captionTypeSection = dialogView.findViewById(R.id.caption_type_section);
        captionEditText = dialogView.findViewById(R.id.edit_text_caption);
        radioGroup = dialogView.findViewById(R.id.radio_group_type);
        RadioButton radioButtonDish = dialogView.findViewById(R.id.radio_dish);
        RadioButton radioButtonMenu = dialogView.findViewById(R.id.radio_menu);
        RadioButton radioButtonPeople = dialogView.findViewById(R.id.radio_people);
        RadioButton radioButtonInterior = dialogView.findViewById(R.id.radio_interior);
        RadioButton radioButtonExterior = dialogView.findViewById(R.id.radio_exterior);
        rotateButton = dialogView.findViewById(R.id.button_rotate);
        // Must run after rotateButton and resetButton are found above, since it sets their
        // listeners.
        pushOnClick();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Edit Photo");
        // Null listeners here: Save is replaced in onStart, and Cancel keeps its default close.
        builder.setView(dialogView)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null);

        // The caption and type section is editable only by the photo's own user, matched by
        // comparing ids as strings, or by an admin.
        if (String.valueOf(mPhoto.user.getId()).equals(UserSettings.getUserId())) {
            captionTypeSection.setVisibility(View.VISIBLE);
        } else {
            captionTypeSection.setVisibility(UserSettings.isAdmin() ? View.VISIBLE : View.GONE);
        }

        String caption = mPhoto.caption;
        captionEditText.setText(caption);

        String photoUrl = mPhoto.url;
        rotationAngle = mPhoto.rotationAngle;
        // The stored rotation is applied to the preview, so rotate steps continue from it.
        if (StringUtils.isValid(photoUrl)) {
            ImageUtils.setDraweeImage(photoImageView, photoUrl, 600);
            photoImageView.setVisibility(View.VISIBLE);
            photoImageView.setRotation(rotationAngle);
        } else {
            photoImageView.setVisibility(View.GONE);
        }

        String photoType = mPhoto.photoType;
        if (StringUtils.isValid(photoType)) {
            // An unknown or missing type leaves every radio button unchecked, and submitEdit then
            // sends no type.
            switch (photoType) {
                case "dish":
                    radioButtonDish.setChecked(true);
                    break;
                case "menu":
                    radioButtonMenu.setChecked(true);
                    break;
                case "people":
                    radioButtonPeople.setChecked(true);
                    break;
                case "interior":
                    radioButtonInterior.setChecked(true);
                    break;
                case "exterior":
                    radioButtonExterior.setChecked(true);
                    break;
            }
        }

        // Built here because submitEdit needs it ready; it can't be cancelled, so it stays up
        // until a response arrives.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Updating...");

        return builder.create();
    }

    private void pushOnClick() {
        rotateButton.setOnClickListener(v -> buttonRotateClick());

        resetButton.setOnClickListener(v -> buttonResetClick());
    }

    /**
     * Steps clockwise through 0, 90, 180 and 270, then back to 0; the reset button is visible only
     * while the angle isn't 0. Example: from 270 a tap gives 360, which becomes 0 and hides reset.
     */
    public void buttonRotateClick() {
        rotationAngle = rotationAngle + 90;

        if (rotationAngle == 360) {
            rotationAngle = 0;
        }

        photoImageView.setRotation(rotationAngle);

        if (rotationAngle == 0) {
            resetButton.setVisibility(View.GONE);
        } else {
            resetButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the preview to 0, not to the stored angle, so saving afterwards turns the photo back
     * upright.
     */
    public void buttonResetClick() {
        rotationAngle = 0;
        resetButton.setVisibility(View.GONE);
        photoImageView.setRotation(rotationAngle);
    }

    @Override
    public void onStart() {
        // The AlertDialog's buttons exist only once it has been shown, which is why Save is
        // rewired here rather than in onCreateDialog.
        super.onStart();
        //region overload submit button to prevent dialog from automatically dismissing
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                submitEdit();
            });
        }
        //endregion
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void submitEdit() {
        captionEditText.clearFocus();

        // Stays empty when no radio button is checked, and in that case no type key is sent.
        String photoType = "";
        HashMap<String, String> data = new HashMap<>();

        String caption = captionEditText.getText().toString().trim();

        // id of the checked radio button
        int selectedId = radioGroup.getCheckedRadioButtonId();

        if (selectedId != -1) {
            switch (selectedId) {
                case R.id.radio_dish:
                    photoType = "dish";
                    break;
                case R.id.radio_menu:
                    photoType = "menu";
                    break;
                case R.id.radio_people:
                    photoType = "people";
                    break;
                case R.id.radio_interior:
                    photoType = "interior";
                    break;
                case R.id.radio_exterior:
                    photoType = "exterior";
                    break;
            }

            data.put("type", photoType);
        }

        // Caption is always sent, trimmed, even when empty.
        data.put("shop_photo_id", String.valueOf(mPhoto.id));
        data.put("caption", caption);

        mProgressDialog.show();
        // send to server the rotation command if needed: the turn from the stored angle
        rotatePhoto(Math.floorMod(rotationAngle - mPhoto.rotationAngle, 360));

        final String selectedType = photoType;

        // Only a successful edit dismisses the dialog; an error just shows a toast and leaves it
        // open for another Save.
        new PhotoAPI.EditPhoto(data, response -> {
            // dismiss progress dialog
            Timber.d("Response %s", response);
            mProgressDialog.dismiss();
            dismiss();
            // Without a listener the shared Photo is left unchanged too, since the updates sit
            // inside this check.
            if (listener != null) {
                mPhoto.caption = caption;

                if (StringUtils.isValid(selectedType))
                    mPhoto.photoType = selectedType;

                listener.onSuccessEditPhoto(mPhoto, rotationAngle);
            }
        }, error -> {
            Timber.d("Error %s", error.toString());

            // dismiss progress dialog
            mProgressDialog.dismiss();
            Utils.INSTANCE.showToastWithStatus("Error editing photo, please try again.");
        }).start();
    }

    /**
     * 0 sends nothing. 90 and 180 are sent as they are, and 270 is sent as -90. Success stores the
     * dialog's angle as the photo's and posts PhotoRotated.
     */
    private void rotatePhoto(int degree) {
        int value = 0;
        HashMap<String, String> data = new HashMap<>();

        if (degree != 0) {
            // rotation value is -90 for anti-clockwise rotation
            if (degree == 270)
                value = -90;
            else
                value = degree;

            data.put("target", String.valueOf(mPhoto.id));
            data.put("value", String.valueOf(value));
            data.put("action", "shop_photo.rotate");
            data.put("user_id", UserSettings.getUserId());

            // A failed rotate is only logged. The edit request still runs, and the stored angle
            // keeps its old value, so the next Save sends the turn again.
            new PhotoAPI.RotatePhoto(data, response -> {
                Timber.d("Response rotate %s", response);
                // so a retried save does not send this turn again
                mPhoto.rotationAngle = rotationAngle;
                EventBus.getDefault().post(new SubmissionEvents.PhotoRotated());
            }, error -> {
                Timber.d("Error rotate %s", error.toString());
            }).start();
        }
    }

    /**
     * Receives the updated Photo and the dialog's angle at the time the edit response arrived.
     */
    public interface Listener {
        void onSuccessEditPhoto(Photo photo, int rotationAngle);
    }
}
