/*
 * Shows a list of strings under a search field, and reports the tapped string to a Listener after
 * dismissing the dialog. The adapter is bound to mFilteredItems, so the rows are whatever that
 * list holds when the dialog is built or the adapter is notified. An optional title comes from an
 * mTitle argument.
 */
package com.renronix.widgets.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;

import com.renronix.R;

import java.util.ArrayList;
import java.util.Comparator;

public class FilterDialog extends DialogFragment implements Comparator<String>, SearchView.OnQueryTextListener, AbsListView.OnScrollListener {

    private ArrayList<String> mItems = new ArrayList<>();
    /**
     * The adapter keeps this exact list, so its contents may change but the field must not be
     * reassigned.
     */
    private ArrayList<String> mFilteredItems = new ArrayList<>();

    private Listener listener;
    private SearchView mSearchView;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filter, null);

        TextView titleTextView = dialogView.findViewById(R.id.text_title);
        ListView listView = dialogView.findViewById(R.id.list_view);
        mSearchView = dialogView.findViewById(R.id.search_view);

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Bundle data = getArguments();
        // There is no default title: with no arguments or no mTitle, the title view is hidden.
        String title = data != null ? data.getString("mTitle") : null;
        if (title != null)
            titleTextView.setText(title);
        else
            titleTextView.setVisibility(View.GONE);

        FilterAdapter adapter = new FilterAdapter(getActivity(), mFilteredItems);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);

        mSearchView.setOnQueryTextListener(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //Don't show a title bar
        dialog.setContentView(dialogView);

        return dialog;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any non-idle scroll, touch scrolling or a fling, removes focus from the search field.
        if (scrollState > AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            mSearchView.clearFocus();
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves the SearchView to its default handling; the list itself is not
        // changed here.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public int compare(String item1, String item2) {
        // Plain String.compareTo order, ordinal and case-sensitive, so 'Zoo' sorts before 'apple'.
        return item1.compareTo(item2);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Binds each string to a label row, and reuses rows through a ViewHolder stored in the view's
     * tag.
     */
    public class FilterAdapter extends ArrayAdapter<String> {
        FilterAdapter(Context context, ArrayList<String> items) {
            super(context, 0, items);
        }

        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;

            final String item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_label, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.titleTextView.setText(item);

            // Rebound on every call because a recycled row can show another item. With no listener
            // a tap does nothing and the dialog stays open.
            viewHolder.backgroundView.setOnClickListener(v -> {
                if (listener != null) {
                    dismiss();
                    listener.onSelectItem(item);
                }
            });

            // Return the completed view to render on screen
            return convertView;
        }

        public class ViewHolder {

            TextView titleTextView;
            View backgroundView;

            public ViewHolder(View view) {
                backgroundView = view;
                titleTextView = view.findViewById(R.id.text_title);
            }
        }
    }

    /**
     * Receives the tapped string once the dialog has been dismissed.
     */
    public interface Listener {
        void onSelectItem(String item);
    }
}
