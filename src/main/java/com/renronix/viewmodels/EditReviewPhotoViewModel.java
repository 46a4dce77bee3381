/*
 * Backs one row of a photo-editing list: a photo with a caption box and an optional set of
 * photo-type radio buttons. The caption, the chosen type and any edited-photo URI live in this
 * model's fields, so they survive view recycling. bind wires a reused holder to this model and
 * restores that state, and the edit button, remove button and caption focus all report back to the
 * EditPhotosAdapter. After a crop, changePhotoUri swaps in the new image, and getData packs the
 * final state into an Intent.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.adapters.EditPhotosAdapter;
import com.renronix.utils.MediaUtils;

import java.io.File;
import java.util.Objects;

public class EditReviewPhotoViewModel extends EpoxyModelWithHolder<EditReviewPhotoViewModel.EditReviewPhotoViewHolder> {

    /**
     * This and mCaptionEditText hold views from the most recently bound holder. changePhotoUri and
     * isScrolling act on them, so both are null until bind has run.
     */
    private SimpleDraweeView mPhotoImageView;
    private EditPhotosAdapter mParentAdapter;
    private EditText mCaptionEditText;
    private String mCaption;
    private Activity mActivity;
    private String mPhotoUri;
    private Uri mEditedPhotoUri;
    /**
     * Becomes true the first time the radio group reports a check change. Until then, every bind
     * unchecks all type buttons and resets mPhotoType to null.
     */
    private boolean photoTypeChecked = false;
    private boolean imageIsEdited = false;
    private boolean showPhotoType = true;
    private String mPhotoType;
    private TextWatcher textWatcher;

    public EditReviewPhotoViewModel(Activity activity, EditPhotosAdapter parentAdapter, String photoUri, TextWatcher textWatcher) {
        mActivity = activity;
        mPhotoUri = photoUri;
        mParentAdapter = parentAdapter;
        this.textWatcher = textWatcher;
        mCaption = null;
        mPhotoType = null;
    }

    public EditReviewPhotoViewModel(Activity activity, EditPhotosAdapter parentAdapter, String photoUri, TextWatcher textWatcher, boolean showPhotoType) {
        mActivity = activity;
        mPhotoUri = photoUri;
        mParentAdapter = parentAdapter;
        this.textWatcher = textWatcher;
        mCaption = null;
        mPhotoType = null;
        this.showPhotoType = showPhotoType;
    }

    /**
     * Must follow a bind, because it writes straight to the bound image view. Storing the URI also
     * makes later binds show the edited file and makes getData report the photo as edited.
     */
    public void changePhotoUri(Uri editedPhotoUri) {
        mEditedPhotoUri = editedPhotoUri;
        mPhotoUri = mEditedPhotoUri.toString();
        mPhotoImageView.setImageURI(mPhotoUri);
        imageIsEdited = true;
    }

    public void updateCaption(String caption) {
        mCaption = caption;
    }

    /**
     * Does nothing before the first bind, when no caption view is known yet.
     */
    public void isScrolling(){
        if (mCaptionEditText!=null)
          mCaptionEditText.clearFocus();
    }

    /**
     * A null caption is stored as an empty string, so the caption extra is never null. The type
     * extra stays null when no type was picked, and the edited extra is either "edited" or an
     * empty string.
     */
    public Intent getData() {
        if (mCaption == null) {
            mCaption = "";
        }
        Intent data = new Intent();
        data.putExtra("data_media_uri", mPhotoUri);
        data.putExtra("data_photo_caption", mCaption);
        data.putExtra("data_photo_type", mPhotoType);
        if (imageIsEdited) {
            data.putExtra("data_media_uri_edited", "edited");
        } else {
            data.putExtra("data_media_uri_edited", "");
        }
        return data;
    }

    @Override
    public void bind(EditReviewPhotoViewHolder holder) {
        mPhotoImageView = holder.photoImageView;
        mCaptionEditText = holder.captionEditText;

        // An edited photo is loaded by decoding the file at the URI's path, and requireNonNull
        // throws if the URI carries no path. Otherwise the stored URI string goes to the image
        // view.
        if(mEditedPhotoUri != null){
            mPhotoUri = mEditedPhotoUri.toString();
            File editedPhoto = new File(Objects.requireNonNull(mEditedPhotoUri.getPath()));
            Drawable d = Drawable.createFromPath(editedPhoto.getAbsolutePath());
            holder.photoImageView.setImageDrawable(d);
        }else {
            holder.photoImageView.setImageURI(mPhotoUri);
        }

        holder.removePhotoButton.setOnClickListener(view -> mParentAdapter.removePhotoModelFromAdapter(this));
        // Drops any earlier edited URI and registers this model with the adapter as the one being
        // edited, before the crop screen starts from the current mPhotoUri.
        holder.editButton.setOnClickListener(view -> {
            mEditedPhotoUri = null;
            mParentAdapter.setEditingReviewPhotoViewModel(this);
            Uri uri = Uri.parse(mPhotoUri);
            MediaUtils.launchCropPhotoActivity(mActivity, uri);
        });
        // Focusing the caption also marks this model as the one being edited.
        holder.captionEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mParentAdapter.setEditingReviewPhotoViewModel(this);
            }
        });
        // Holders are reused across models, so the watcher left by the previous bind is removed
        // before this model's watcher is added; otherwise both would fire on every edit. The
        // holder records which watcher it now carries, for the next bind.
        holder.captionEditText.removeTextChangedListener(holder.boundTextWatcher);
        holder.boundTextWatcher = textWatcher;
        holder.captionEditText.addTextChangedListener(textWatcher);

        if (!showPhotoType){
            holder.photoTypeSection.setVisibility(View.GONE);
        }else {
            holder.photoTypeSection.setVisibility(View.VISIBLE);
        }
        holder.radioGroup.clearCheck();

        // An id outside the five type buttons still sets photoTypeChecked but leaves mPhotoType
        // unchanged.
        holder.radioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            photoTypeChecked = true;
            switch (checkedId) {
                case R.id.radio_dish:
                    mPhotoType = "dish";
                    break;
                case R.id.radio_menu:
                    mPhotoType = "menu";
                    break;
                case R.id.radio_people:
                    mPhotoType = "people";
                    break;
                case R.id.radio_interior:
                    mPhotoType = "interior";
                    break;
                case R.id.radio_exterior:
                    mPhotoType = "exterior";
                    break;
            }
        });

        // Restores the selection. Checking a button here fires the listener installed above, which
        // writes back the same string: a stored "menu" checks radio_menu and mPhotoType stays
        // "menu".
        if (!photoTypeChecked) {
            holder.dishRadioButton.setChecked(false);
            holder.menuRadioButton.setChecked(false);
            holder.peopleRadioButton.setChecked(false);
            holder.interiorRadioButton.setChecked(false);
            holder.exteriorRadioButton.setChecked(false);
            mPhotoType = null;
        } else {
            if (mPhotoType != null) {
                switch (mPhotoType) {
                    case "dish":
                        holder.dishRadioButton.setChecked(true);
                        break;
                    case "menu":
                        holder.menuRadioButton.setChecked(true);
                        break;
                    case "people":
                        holder.peopleRadioButton.setChecked(true);
                        break;
                    case "interior":
                        holder.interiorRadioButton.setChecked(true);
                        break;
                    case "exterior":
                        holder.exteriorRadioButton.setChecked(true);
                        break;
                }
            }
        }

        // The text watcher is already attached, so setting the restored caption, or an empty one,
        // also reaches it.
        if (mCaption != null) {
            holder.captionEditText.setText(mCaption, TextView.BufferType.EDITABLE);
        } else {
            holder.captionEditText.setText("", TextView.BufferType.EDITABLE);
        }
    }

    @Override
    protected EditReviewPhotoViewHolder createNewHolder() {
        return new EditReviewPhotoViewHolder();
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_edit_review_photo;
    }

    /**
     * Spans every column, so the row fills the grid's width.
     */
    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        return totalSpanCount;
    }

    /**
     * Finds the row's views once per inflated layout. boundTextWatcher starts null and records the
     * watcher attached by the last bind.
     */
    static class EditReviewPhotoViewHolder extends EpoxyHolder {
        SimpleDraweeView photoImageView;
        TextView editButton;
        ImageView removePhotoButton;
        RelativeLayout photoTypeSection;
        RadioGroup radioGroup;
        RadioButton dishRadioButton, menuRadioButton, peopleRadioButton, interiorRadioButton, exteriorRadioButton;
        EditText captionEditText;
        TextWatcher boundTextWatcher;

        @Override
        protected void bindView(View itemView) {
            photoImageView = itemView.findViewById(R.id.image_photo);
            editButton = itemView.findViewById(R.id.button_edit_photo);
            removePhotoButton = itemView.findViewById(R.id.button_remove_photo);
            captionEditText = itemView.findViewById(R.id.edit_text_caption);
            radioGroup = itemView.findViewById(R.id.radio_group_type);
            dishRadioButton = itemView.findViewById(R.id.radio_dish);
            menuRadioButton = itemView.findViewById(R.id.radio_menu);
            peopleRadioButton = itemView.findViewById(R.id.radio_people);
            interiorRadioButton = itemView.findViewById(R.id.radio_interior);
            exteriorRadioButton = itemView.findViewById(R.id.radio_exterior);
            photoTypeSection = itemView.findViewById(R.id.photo_type_section);
        }
    }
}
