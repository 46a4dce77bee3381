/*
 * Epoxy list of tour price variations and bookable packages, plus the current selection (position,
 * label and price) stored for callers to read back. Variation models are added once and kept.
 * Package models are tracked apart so that removeAllItems clears only the packages and leaves the
 * variations. Setting the selection fields redraws nothing.
 */
package com.renronix.adapters;

import android.app.Activity;

import com.airbnb.epoxy.EpoxyAdapter;
import com.renronix.models.Tour;
import com.renronix.screens.home.experience.BookTourActivity;
import com.renronix.viewmodels.PackagesViewModel;
import com.renronix.viewmodels.VariationsViewModel;

import java.util.ArrayList;

public class TourPriceAdapter extends EpoxyAdapter {

    private ArrayList<VariationsViewModel> variationsViewModels = new ArrayList<>();
    private ArrayList<PackagesViewModel>packagesViewModels = new ArrayList<>();
    /**
     * Starts at -1 until setSelection is called.
     */
    private int selectedPosition = -1;
    private String selectionText = "";
    private double selectionPrice = 0.0;

    public TourPriceAdapter(Activity activity) {

    }

    public void addVariations(Tour.Variation variations){
        VariationsViewModel variationsViewModel = new VariationsViewModel(variations);
        addModel(variationsViewModel);
        variationsViewModels.add(variationsViewModel);
    }

    public void addPackages(Tour.Variation variations, BookTourActivity.Listener listener, int position){
        // Variations whose price details mention children are never added as packages. Only the
        // spellings "Children" and "children" match, so "CHILDREN" would be added.
        if (!variations.getPriceDetails().contains("Children") && !variations.getPriceDetails().contains("children")){
            PackagesViewModel packagesViewModel = new PackagesViewModel(variations, listener, this, position);
            addModel(packagesViewModel);
            packagesViewModels.add(packagesViewModel);

        }

    }

    public void notifyChange(int position){
        notifyItemChanged(position);
    }

    public void removeAllItems() {
        // Each tracked package model is removed from the adapter, then the list is cleared so a
        // later call does not try to remove them again.
        for(PackagesViewModel model : packagesViewModels){
            removeModel(model);
        }
        packagesViewModels.clear();
    }


    public void setSelection(int position){
        selectedPosition = position;
    }

    public int getSelection(){
        return selectedPosition;
    }

    public void setSelectionText(String text){
        selectionText = text;
    }

    public void setPrice(double price){
        selectionPrice = price;
    }

    public double getPrice(){
        return selectionPrice;
    }

    public String getSelectionText(){
        return selectionText;
    }
}
