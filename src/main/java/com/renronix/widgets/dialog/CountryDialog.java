/*
 * Shows a country picker dialog whose rows come from a Base64 resource string, decoded into a JSON
 * object of code and name pairs. The static openers store their flags in the fragment arguments,
 * and onCreateDialog reads them back. It then picks either the full list, sorted and searchable,
 * or a fixed short list with the search field hidden. mCountries holds the loaded entries, and
 * mFilteredCountries is the same list object the adapter displays, so search rebuilds it in place.
 * Tapping a row dismisses the dialog and hands the Country to the Listener.
 */
package com.renronix.widgets.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;

import com.renronix.R;
import com.renronix.models.Country;
import com.renronix.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class CountryDialog extends DialogFragment implements Comparator<Country>, SearchView.OnQueryTextListener, AbsListView.OnScrollListener {

    /**
     * Every loaded country in display order; it is filled in onCreateDialog and only read by
     * startSearch.
     */
    private ArrayList<Country> mCountries = new ArrayList<>();
    /**
     * Backing list of the adapter, which keeps this reference, so it is only cleared and refilled,
     * never replaced.
     */
    private ArrayList<Country> mFilteredCountries = new ArrayList<>();
    private CountryAdapter mAdapter;

    private Listener listener;
    private boolean mGlobalSupport;
    private boolean mGlobalSupportAlert;
    private boolean showGlobalCountry = false;
    private SearchView mSearchView;

    /**
     * Opens without a custom title and without the leading Global entry.
     */
    public static CountryDialog openDialog(Activity activity, boolean mGlobalSupport, boolean mGlobalSupportAlert, Listener listener) {
        return openDialog(activity, null, mGlobalSupport, mGlobalSupportAlert, false, listener);
    }

    /**
     * Opens the fixed short list with the title 'Filter by:' and a leading Global entry whose code
     * is ALL; it can be cancelled.
     */
    public static CountryDialog showFilter(Activity activity, Listener listener) {
        return openDialog(activity, "Filter by:", true, false, true, listener);
    }

    public static CountryDialog openDialog(Activity activity, String title, boolean mGlobalSupport, boolean mGlobalSupportAlert, boolean showGlobalCountry, Listener listener) {
        CountryDialog dialog = new CountryDialog();

        // An alert dialog can't be closed with back or, once created, by touching outside it, so
        // the user has to pick a country.
        if (mGlobalSupportAlert) {
            dialog.setCancelable(false);
        } else {
            dialog.setCancelable(true);
        }

        dialog.setListener(listener);

        dialog.show(activity.getFragmentManager(), null);

        // set data
        Bundle args = new Bundle();
        args.putBoolean("mGlobalSupport", mGlobalSupport);
        args.putBoolean("mGlobalSupportAlert", mGlobalSupportAlert);
        args.putBoolean("showGlobalCountry", showGlobalCountry);

        // Without a title key, onCreateDialog falls back to 'Select Country'.
        if (title != null) {
            args.putString("mTitle", title);
        }

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_country, null);

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        TextView titleTextView = dialogView.findViewById(R.id.text_title);
        ListView listView = dialogView.findViewById(R.id.list_view);
        mSearchView = dialogView.findViewById(R.id.search_view);

        Bundle data = getArguments();
        if (data != null) {
            mGlobalSupport = data.getBoolean("mGlobalSupport");
            mGlobalSupportAlert = data.getBoolean("mGlobalSupportAlert");
            showGlobalCountry = data.getBoolean("showGlobalCountry");
        }

        // The short list is not filtered: its search field is hidden, so startSearch doesn't run
        // for it.
        if (mGlobalSupport) {
            getGlobalSupportCountries();
            mSearchView.setVisibility(View.GONE);
        } else {
            populateCountries();
        }

        String title = Objects.requireNonNull(data).getString("mTitle");

        if (title != null)
            titleTextView.setText(title);
        else
            titleTextView.setText("Select Country");

        // At this point the filtered list holds every loaded country, so the first view shows them
        // all.
        mAdapter = new CountryAdapter(getActivity(), mFilteredCountries);
        listView.setOnScrollListener(this);
        listView.setAdapter(mAdapter);

        mSearchView.setOnQueryTextListener(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //Don't show a title bar
        dialog.setContentView(dialogView);

        if (mGlobalSupportAlert) {
            dialog.setCanceledOnTouchOutside(false);
        } else {
            dialog.setCanceledOnTouchOutside(true);
        }

        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Loads every code and name pair from the decoded JSON. Any failure while decoding or parsing
     * is only printed, and the dialog keeps whatever entries were added before it, possibly none.
     */
    private void populateCountries() {
        try {
            String strCountries = readFileAsString(getActivity());

            JSONObject json = new JSONObject(strCountries);
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String code = iter.next();
                Country country = new Country(code, json.optString(code));
                mCountries.add(country);
            }

            // Sort countries in alphabet order
            Collections.sort(mCountries, this);
            mFilteredCountries.addAll(mCountries);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the short list in the fixed order of countryCodes, without sorting, with the Global
     * entry first when showGlobalCountry is set. Each name is looked up in the decoded JSON, and
     * optString yields an empty name for a code the JSON lacks.
     */
    private void getGlobalSupportCountries() {
        try {
            String strCountries = readFileAsString(getActivity());

            JSONObject json = new JSONObject(strCountries);

            String[] countryCodes = {"JP", "SG", "KR", "TH", "TW", "HK", "MY", "GB", "US", "AU", "NZ", "DE", "RU"};

            if (showGlobalCountry) {
                Country globalCountry = new Country("ALL", "Global");
                mCountries.add(globalCountry);
            }

            for (String code : countryCodes) {
                Country country = new Country(code, json.optString(code));
                mCountries.add(country);
            }

            mFilteredCountries.addAll(mCountries);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the countries string resource from Base64 and reads the bytes as UTF-8; a malformed
     * value throws, and both loaders catch that.
     */
    private static String readFileAsString(Context context) {
        byte[] decodedByte = Base64.decode(context.getResources().getString(R.string.countries), Base64.DEFAULT);
        return new String(decodedByte, StandardCharsets.UTF_8);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll that is not idle, touch scrolling or a fling, takes focus from the search
        // field.
        if (scrollState > AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            mSearchView.clearFocus();
    }

    @Override
    public boolean onQueryTextChange(String query) {
        String filter = query.trim();
        startSearch(filter);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Ordinal, case-sensitive order from String.compareTo, not a locale-aware collation, so any
     * uppercase first letter sorts before a lowercase one.
     */
    @Override
    public int compare(Country country1, Country country2) {
        return country1.getName().compareTo(country2.getName());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Clear the dismiss message of a retained dialog before its view is destroyed
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Case-insensitive substring match on the name, using English lowercasing so results don't
     * depend on the device locale. An empty filter matches every country, since every string
     * contains the empty string. Example: filter 'an' keeps 'Japan' and 'France' but not 'Peru'.
     */
    private void startSearch(final String filter) {
        mFilteredCountries.clear();
        for (Country country : mCountries) {
            if (country.getName().toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH))) {
                mFilteredCountries.add(country);
            }
        }
        // The adapter already holds mFilteredCountries, so a change notification is all it needs
        // to redraw.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Binds each Country to a row showing its name and flag, and reuses row views through a
     * ViewHolder stored in the view's tag.
     */
    public class CountryAdapter extends ArrayAdapter<Country> {
        CountryAdapter(Context context, ArrayList<Country> items) {
            super(context, 0, items);
        }

        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;

            // Get the data item for this position
            final Country item = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_location_picker, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.titleTextView.setText(Objects.requireNonNull(item).getName());

            // Set on every bind, not only when the row is inflated, because a recycled row may now
            // show a different country. Without a listener a tap does nothing, not even dismiss.
            viewHolder.backgroundView.setOnClickListener(v -> {
                if (listener != null) {
                    Dialog dialog = getDialog();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    listener.onSelectCountry(item);
                }
            });

            // The flag resource name is built from the code, so 'JP' maps to 'flag_jp' and the
            // Global entry to 'flag_all'.
            String flagName = "flag_" + item.getCode().toLowerCase(Locale.ENGLISH);
            viewHolder.countryImageView.setImageResource(Utils.INSTANCE.getResourceId(flagName));
            viewHolder.countryImageView.setVisibility(View.VISIBLE);

            // Return the completed view to render on screen
            return convertView;
        }

        public class ViewHolder {

            TextView titleTextView;
            ImageView countryImageView;
            View backgroundView;

            public ViewHolder(View view) {
                backgroundView = view;
                titleTextView = view.findViewById(R.id.text_title);
                countryImageView = view.findViewById(R.id.image_country);
            }
        }
    }

    /**
     * Receives the chosen Country after the dialog has been dismissed.
     */
    public interface Listener {
        void onSelectCountry(Country country);
    }
}
