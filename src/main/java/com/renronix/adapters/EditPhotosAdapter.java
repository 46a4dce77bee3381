/*
 * Builds an Epoxy list of photo-editing rows, one EditReviewPhotoViewModel per photo URL, followed
 * by a single AddMorePhotoViewModel row that stays last. reviewPhotoViewModels mirrors the photo
 * rows in the order they were added, so getDatas returns one Intent per photo in that order. One
 * shared TextWatcher sends every caption edit to whichever row was last passed to
 * setEditingReviewPhotoViewModel, and edits made while no row is set are dropped. isScrolling
 * hides the keyboard, clears that target and tells every photo row.
 */
package com.renronix.adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;

import com.airbnb.epoxy.EpoxyAdapter;
import com.renronix.utils.Utils;
import com.renronix.viewmodels.AddMorePhotoViewModel;
import com.renronix.viewmodels.EditReviewPhotoViewModel;

import java.util.ArrayList;

public class EditPhotosAdapter extends EpoxyAdapter {

    /**
     * Holds only the photo rows, never the add-more row; getDatas and isScrolling walk this list.
     */
    private ArrayList<EditReviewPhotoViewModel> reviewPhotoViewModels = new ArrayList<>();
    private Activity mActivity;

    private EditPhotosAdapter parentAdapter;

    private AddMorePhotoViewModel addMorePhotoViewModel;

    /**
     * Target for caption edits from textWatcher; while null, updateCaption does nothing.
     */
    private EditReviewPhotoViewModel editingReviewPhotoViewModel;

    /**
     * Passed only to the add-more row when it is built; photos added later do not change it.
     */
    private int mAttachedPhotoCount;

    public EditPhotosAdapter(Activity activity, ArrayList<String> photoUrls, int attachedPhotoCounts) {
        super();

        mActivity = activity;

        mAttachedPhotoCount = attachedPhotoCounts;

        parentAdapter = this;
        // Each URL becomes one row, so two URLs give the order photo, photo, add-more.
        for(String photoUrl:photoUrls) {

            EditReviewPhotoViewModel editReviewPhotoViewModel = new EditReviewPhotoViewModel(mActivity, parentAdapter, photoUrl, textWatcher);
            addModel(editReviewPhotoViewModel);
            reviewPhotoViewModels.add(editReviewPhotoViewModel);
        }

        // Added after all photos so that addMorePhotoViewModel can insert new photos in front of
        // it.
        addMorePhotoViewModel = new AddMorePhotoViewModel(mActivity, parentAdapter, mAttachedPhotoCount);
        addModel(addMorePhotoViewModel);
    }

    /**
     * Same build as the other constructor, except isEdit is passed to each photo row model.
     */
    public EditPhotosAdapter(Activity activity,  ArrayList<String> photoUrls, int attachedPhotoCounts, boolean isEdit) {
        super();
        mActivity = activity;
        mAttachedPhotoCount = attachedPhotoCounts;
        parentAdapter = this;
        for(String photoUrl:photoUrls) {
            EditReviewPhotoViewModel editReviewPhotoViewModel = new EditReviewPhotoViewModel(mActivity, parentAdapter,
                    photoUrl, textWatcher, isEdit);
            addModel(editReviewPhotoViewModel);
            reviewPhotoViewModels.add(editReviewPhotoViewModel);
        }

        addMorePhotoViewModel = new AddMorePhotoViewModel(mActivity, parentAdapter, mAttachedPhotoCount);
        addModel(addMorePhotoViewModel);
    }

    /**
     * One Intent per photo row in list order; with no photos the result is an empty list.
     */
    public ArrayList<Intent> getDatas() {
        ArrayList<Intent> datas = new ArrayList<>();
        for(EditReviewPhotoViewModel viewModel: reviewPhotoViewModels) {
            Intent photoData = viewModel.getData();
            datas.add(photoData);
        }
        return datas;
    }

    public void setEditingReviewPhotoViewModel(EditReviewPhotoViewModel viewModel) {
        editingReviewPhotoViewModel = viewModel;
    }

    public EditReviewPhotoViewModel getEditingReviewPhotoViewModel() {
        return editingReviewPhotoViewModel;
    }

    /**
     * Each new photo goes in front of the add-more row so that row stays last, and is also
     * appended to reviewPhotoViewModels to keep both lists in step.
     */
    public void addMorePhotoViewModel(ArrayList<String> photoUrls) {
        for(String photoUrl:photoUrls) {
            EditReviewPhotoViewModel editReviewPhotoViewModel = new EditReviewPhotoViewModel(mActivity, parentAdapter, photoUrl, textWatcher);
            if(addMorePhotoViewModel != null) {
                insertModelBefore(editReviewPhotoViewModel, addMorePhotoViewModel);
            }else {
                addModel(editReviewPhotoViewModel);
            }
            reviewPhotoViewModels.add(editReviewPhotoViewModel);
        }
    }

    /**
     * Removes the row from both the mirror list and the Epoxy models so the two stay in step.
     */
    public void removePhotoModelFromAdapter (EditReviewPhotoViewModel viewModel) {
        reviewPhotoViewModels.remove(viewModel);
        removeModel(viewModel);
        this.notifyDataSetChanged();
    }

    private void updateCaption(String text) {
        if(editingReviewPhotoViewModel != null){
            editingReviewPhotoViewModel.updateCaption(text);
        }
    }

    /**
     * Clearing the editing target means text events that arrive after the keyboard closes reach no
     * row.
     */
    public void isScrolling() {
        Utils.INSTANCE.hideKeyboard(mActivity);
        editingReviewPhotoViewModel = null;
        for(EditReviewPhotoViewModel viewModel : reviewPhotoViewModels) {
            viewModel.isScrolling();
        }
    }

    /**
     * Shared by every photo row; only onTextChanged acts, sending the field's whole current text
     * rather than just the changed part.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateCaption(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
