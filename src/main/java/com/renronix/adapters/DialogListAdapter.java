/*
 * Epoxy adapter for a dialog list of string rows that keeps the set of picked titles. Rows are
 * appended with addList, and each row model gets this adapter. Changes to the selection refresh an
 * optional "all" indicator, which is shown only while the number of picks equals the number of
 * rows.
 */
package com.renronix.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.airbnb.epoxy.EpoxyAdapter;
import com.renronix.viewmodels.DialogListViewModel;

import java.util.ArrayList;

public class DialogListAdapter extends EpoxyAdapter {

    private ArrayList<DialogListViewModel> dialogListItemViewModel = new ArrayList<>();
    /**
     * The adapter's own copy of the picks, so changes made here do not touch the caller's list.
     */
    private ArrayList<String> itemSelected = new ArrayList<>();
    private ImageView allSection;

    public DialogListAdapter(Activity activity, ArrayList<String> itemSelected) {
        super();
        this.itemSelected.addAll(itemSelected);
    }

    public void setAllButton(ImageView imageView) {
        this.allSection = imageView;
    }

    public void removeAllListItems() {

        for (DialogListViewModel itemViewModel : dialogListItemViewModel) {
            removeModel(itemViewModel);
        }
        dialogListItemViewModel.clear();
    }

    public void addList(String itemTitle) {
        // Each row gets the adapter itself so it can refer back to it.
        DialogListViewModel listViewModel = new DialogListViewModel(this, itemTitle);
        addModel(listViewModel);
        dialogListItemViewModel.add(listViewModel);

    }

    public ArrayList<String> itemSelected() {
        // Returns the live internal list, so a caller that changes it changes the adapter's
        // selection.
        return itemSelected;
    }

    public void setItemSelected(String pick) {
        // Duplicates are skipped so the pick count can be compared with the row count.
        if (!itemSelected.contains(pick)) {
            itemSelected.add(pick);
        }
        checkAllButton();

    }

    public void removeItemSelected(String pick) {
        itemSelected.remove(pick);
        checkAllButton();
    }

    private void checkAllButton() {
        // With 4 rows, 4 picks show the indicator and 3 hide it; INVISIBLE keeps its space in the
        // layout.
        if (itemSelected.size() == dialogListItemViewModel.size()) {
            if (allSection != null) {
                allSection.setVisibility(View.VISIBLE);
            }
        } else {
            if (allSection != null) {
                allSection.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setAllPick(boolean selected) {
        // Passes the flag to each row model's isSelected; the pick list itself is not changed
        // here.
        for (int i = 0; i < dialogListItemViewModel.size(); i++) {
            DialogListViewModel listViewModel = dialogListItemViewModel.get(i);
            listViewModel.isSelected(selected);
        }
    }

    public void deleteAllListItems() {
        // Only the picks are cleared; rows stay and the "all" indicator is not refreshed.
        itemSelected.clear();
    }

    public void setAllListItems(ArrayList<String> itemSelected) {
        // Replaces the contents in place instead of keeping the caller's list, and leaves the
        // indicator as it was.
        this.itemSelected.clear();
        this.itemSelected.addAll(itemSelected);

    }
}
