/*
 * Builds the photo viewer's tabbed grid. newInstance stores the title, the photo types and the tab
 * to open in the arguments, and setArguments copies them into fields. onViewCreated then installs
 * this layout's toolbar as the host's action bar and turns the types into pager pages. The host
 * must be a PhotoViewerActivity, because the toolbar is installed through that cast. A null or
 * empty type list still yields one "All" page, and its tab strip is hidden.
 */
package com.renronix.widgets.photoviewer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renronix.R;
import com.renronix.adapters.CommonPagerAdapter;
import com.renronix.utils.PlaceType;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Grid mode of the photo viewer: one tab per photo type, each a PhotoGridSectionFragment. With
 * more than one type an "All" tab (every photo but the menu) comes first. openItem ("All",
 * "Menu") picks the tab shown first. A mosque, hotel or market type (PlaceType.type) gets the
 * "All" grid of that place kind.
 */
public class PhotoGridFragment extends Fragment {
    private static final String TITLE = "photo_grid_title";
    private static final String SHOP_PHOTO_TYPES = "photo_grid_shop_photo_types";
    private static final String OPEN_ITEM = "photo_grid_open_item";

    private String title;
    private ArrayList<String> shopPhotoTypes;
    private String openItem;

    public static PhotoGridFragment newInstance(String title, ArrayList<String> shopPhotoTypes, String openItem) {
        PhotoGridFragment fragment = new PhotoGridFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putStringArrayList(SHOP_PHOTO_TYPES, shopPhotoTypes);
        args.putString(OPEN_ITEM, openItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Overridden so the fields are filled wherever the arguments are set, not only through
     * newInstance.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        title = args.getString(TITLE);
        shopPhotoTypes = args.getStringArrayList(SHOP_PHOTO_TYPES);
        openItem = args.getString(OPEN_ITEM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PhotoViewerActivity parentActivity = (PhotoViewerActivity) getActivity();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        parentActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = parentActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }

        ArrayList<String> types = (shopPhotoTypes != null) ? shopPhotoTypes : new ArrayList<>();
        CommonPagerAdapter adapter = new CommonPagerAdapter(getChildFragmentManager());
        int openPosition = 0;
        // Only a list of exactly one type skips the generic All page, so ["menu"] yields the
        // single page Menu. Zero types, or two or more, put All at position 0; for example,
        // ["food","menu"] gives All, Food, Menu.
        if (types.size() != 1) {
            adapter.addFragment(PhotoGridSectionFragment.newInstance(PhotoGridSectionFragment.ALL), "All");
        }
        for (String type : types) {
            // A place-kind type adds an All page filtered by that kind instead of a page of its
            // own. It never becomes openPosition, so an openItem naming one leaves the pager on
            // page 0.
            if (type.equals(PlaceType.MOSQUE.type) || type.equals(PlaceType.HOTEL.type) || type.equals(PlaceType.MARKET.type)) {
                adapter.addFragment(PhotoGridSectionFragment.newInstance(PhotoGridSectionFragment.ALL, type), "All");
                continue;
            }
            if (type.equalsIgnoreCase(openItem)) {
                // getCount before the add is the index this type's page will get. With
                // ["food","menu"] and openItem "Menu", the case-insensitive match gives
                // openPosition 2.
                openPosition = adapter.getCount();
            }
            // Section types are the server's lower-case names ("menu"); PhotoViewerActivity.MENU is "Menu".
            String tabTitle = type.isEmpty() ? type : type.substring(0, 1).toUpperCase(Locale.ENGLISH) + type.substring(1);
            // The page gets the lower-cased type, while the tab shows it with the first letter
            // upper-cased ("menu" becomes "Menu"). An empty type keeps an empty title, since
            // substring(0, 1) would throw on it.
            adapter.addFragment(PhotoGridSectionFragment.newInstance(type.toLowerCase(Locale.ENGLISH)), tabTitle);
        }

        ViewPager viewPager = view.findViewById(R.id.view_pager);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Set after setupWithViewPager, so the TabLayout, already following the pager, selects the
        // matching tab.
        viewPager.setCurrentItem(openPosition);
        // A single grid needs no tabs.
        tabLayout.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
    }
}
