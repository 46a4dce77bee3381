/*
 * Builds the Epoxy model list for a saved place's detail screen: a header model from a Place, then
 * rows appended in call order.
 */
package com.renronix.adapters;

import android.content.Context;
import android.view.View;

import com.airbnb.epoxy.EpoxyAdapter;
import com.renronix.models.Info;
import com.renronix.models.Place;
import com.renronix.viewmodels.ImageTitleViewModel;
import com.renronix.viewmodels.RowViewModel;

public class SavedPlaceDetailAdapter extends EpoxyAdapter {
    private Context context;

    public SavedPlaceDetailAdapter(Context context) {
        this.context = context;
    }

    public void addHeaderModel(Place place) {
        addModel(new ImageTitleViewModel(place, context));
    }

    /**
     * Makes a row from an Info's title and details with no click handling; the overload below adds
     * a click listener.
     */
    public void addInfoModel(Info info) {
        addModel(new RowViewModel(
                info.title,
                info.details,
                null));
    }

    public void addInfoModel(Info info, View.OnClickListener onClickListener) {
        addModel(new RowViewModel(
                info.title,
                info.details,
                onClickListener));
    }

    public void addRowModel(String title, String content) {
        addModel(new RowViewModel(title, content, null));
    }

    public void addRowModel(String title, String content, View.OnClickListener onClickListener) {
        addModel(new RowViewModel(title, content, onClickListener));
    }

    /**
     * Uses RowViewModel's two-argument form, which takes only the content and a listener.
     */
    public void addDetailRowModel(String content, View.OnClickListener onClickListener) {
        addModel(new RowViewModel(content, onClickListener));
    }
}
