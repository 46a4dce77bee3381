/*
 * Shows one selectable text row in a dialog list and keeps its check state in step with the
 * adapter's set of selected items. The constructor marks the row selected, and isSelected can
 * change that before bind. bind adds the text to the adapter's selection or removes it to match
 * the flag, using contains to avoid duplicates. A tap flips the check icon, the flag and the
 * adapter entry together.
 */
package com.renronix.viewmodels;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.renronix.R;
import com.renronix.adapters.DialogListAdapter;

public class DialogListViewModel extends EpoxyModelWithHolder<DialogListViewModel.DialogListViewHolder> {

    private String text;
    private DialogListAdapter mAdapter;
    private boolean isSelected;

    public DialogListViewModel(DialogListAdapter adapter, String text) {
        this.isSelected = true;
        this.text = text;
        this.mAdapter = adapter;
    }

    /**
     * Takes effect only at the next bind, which applies the flag to the icon and the adapter.
     */
    public void isSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.viewmodel_dialog_list;
    }

    @Override
    protected DialogListViewHolder createNewHolder() {
        return new DialogListViewHolder();
    }

    @Override
    public void bind(DialogListViewHolder holder) {
        super.bind(holder);
        // A tap toggles by the check icon's visibility, not by isSelected. The field is
        // updated as well, so a later rebind keeps the user's choice.
        holder.background.setOnClickListener(v -> {
                if(holder.checkImage.getVisibility() == View.VISIBLE) {
                    holder.checkImage.setVisibility(View.INVISIBLE);
                    isSelected = false;
                    mAdapter.removeItemSelected(text);
                } else {
                    holder.checkImage.setVisibility(View.VISIBLE);
                    isSelected = true;
                    mAdapter.setItemSelected(text);
                }
        });
        // The adapter is brought into line with the flag on every bind; for example, a row bound
        // with isSelected false whose text is in itemSelected() has that text removed.
        if (isSelected) {
            holder.checkImage.setVisibility(View.VISIBLE);
            if (!mAdapter.itemSelected().contains(text)) {
                mAdapter.setItemSelected(text);
            }
        } else {
            holder.checkImage.setVisibility(View.INVISIBLE);
            if (mAdapter.itemSelected().contains(text)) {
                mAdapter.removeItemSelected(text);
            }
        }
        holder.checkText.setText(text);
    }

    /**
     * Finds the row's background, label and check icon by id once per holder.
     */
    class DialogListViewHolder extends EpoxyHolder {

        private RelativeLayout background;
        private TextView checkText;
        private ImageView checkImage;

        @Override
        protected void bindView(View itemView) {
            this.background = itemView.findViewById(R.id.background);
            this.checkText = itemView.findViewById(R.id.check_text);
            this.checkImage = itemView.findViewById(R.id.check_image);
        }
    }
}
