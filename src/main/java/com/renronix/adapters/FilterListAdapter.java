/*
 * Keeps an Epoxy list of filter rows and, apart from it, a list of the selected filter strings.
 * Each row model is built with this adapter, and setFilterSelected and removeFilterSelected update
 * the selection and then call checkAllButton, which shows the "all" image only when the number
 * selected equals the number of rows. The selection starts from the constructor's strings and can
 * be replaced or cleared without touching the rows or the image.
 */
package com.renronix.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.airbnb.epoxy.EpoxyAdapter;
import com.renronix.viewmodels.FilterListViewModel;

import java.util.ArrayList;

public class FilterListAdapter extends EpoxyAdapter {

    private ArrayList<FilterListViewModel> filterListItemViewModels = new ArrayList<>();
    private Activity mActivity;
    /**
     * setFilterSelected keeps duplicates out, but strings matching no row still count toward the
     * total.
     */
    private ArrayList<String> filterSelected = new ArrayList<>();
    private ImageView allSection;

    public FilterListAdapter(Activity activity,  ArrayList<String> filterList) {
        super();

        mActivity = activity;
        filterSelected.addAll(filterList);
    }

    public void setAllButton(ImageView button) {
        allSection = button;
    }

    /**
     * Removes every row model, then empties the mirror list; the selection is kept.
     */
    public void removeAllListItems() {
        for(FilterListViewModel viewModel : filterListItemViewModels) {
            removeModel(viewModel);
        }
        filterListItemViewModels.clear();
    }

    public void addList(String filterItemString) {
        FilterListViewModel viewModel = new FilterListViewModel(mActivity, this, filterItemString);

        addModel(viewModel);

        filterListItemViewModels.add(viewModel);
    }

    public ArrayList<String> filterSelected() {
        return filterSelected;
    }

    public void setFilterSelected(String filter) {
        if(!filterSelected.contains(filter))
            filterSelected.add(filter);
        checkAllButton();
    }

    public void removeFilterSelected(String filter) {
        filterSelected.remove(filter);
        checkAllButton();
    }

    /**
     * Compares counts only: with 3 rows, 3 selected makes the image VISIBLE and 2 makes it
     * INVISIBLE, which keeps its space. Without setAllButton the image is left alone.
     */
    private void checkAllButton () {
        if(filterSelected.size() == filterListItemViewModels.size()) {
            if(allSection != null)
                allSection.setVisibility(View.VISIBLE);
        }else {
            if(allSection != null)
                allSection.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the selected state of every row; the selection list changes only through the row
     * models.
     */
    public void setAllPick(boolean isPick) {
        for(int i = 0; i < filterListItemViewModels.size(); i++) {
            filterListItemViewModels.get(i).isSelected(isPick);
        }
    }

    /**
     * Clears the selection only; the rows and the image are not updated.
     */
    public void deleteAllListItems() {
        filterSelected.clear();
    }

    public void setAllListItems(ArrayList<String> filters) {
        filterSelected.clear();
        filterSelected.addAll(filters);

    }
}
