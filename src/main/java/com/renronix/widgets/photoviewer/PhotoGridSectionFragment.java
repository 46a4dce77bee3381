/*
 * Shows one category of an item's photos in a grid that loads more pages from the server as the
 * user scrolls to the end. The section type and place type come from the argument bundle. They
 * choose which fetch method runs, and the section type also keys the photo list, current page and
 * has-next-page flag kept in maps on the hosting PhotoViewerActivity. Because that state lives on
 * the activity, a recreated fragment for the same section reuses the photos and paging position
 * already loaded. Every fetch appends parsed photos to the shared list and refreshes the adapter.
 */
package com.renronix.widgets.photoviewer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.renronix.R;
import com.renronix.adapters.GridAdapter;
import com.renronix.models.Photo;
import com.renronix.networking.MosqueAPI;
import com.renronix.networking.ShopAPI;
import com.renronix.utils.PlaceType;
import com.renronix.widgets.HeaderGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoGridSectionFragment extends Fragment {
    /**
     * Bundle keys for the two arguments, read back in setArguments.
     */
    private static String SECTION_TYPE = "photo_grid_section_type";
    private static String TYPE = "photo_grid_type";
    public static final String ALL = "all";
    public static final String MENU = "menu";
    public static final String DISH = "dish";
    public static final String EXTERIOR = "exterior";
    public static final String INTERIOR = "interior";
    public static final String PEOPLE = "people";

    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private PhotoViewerActivity parentActivity;

    private ArrayList<Photo> mPhotos;

    private GridAdapter mAdapter;

    /**
     * Set while a request is in flight so repeated onScroll callbacks at the grid's end start only
     * one request at a time.
     */
    private boolean isLoading;
    private boolean hasNextPage;
    private String mSectionType;
    private View footerView;
    private String type;

    /**
     * Builds a fragment with only a section type; TYPE is absent, so setArguments falls back to
     * ALL for it.
     */
    public static PhotoGridSectionFragment newInstance(String sectionType) {
        PhotoGridSectionFragment fragment = new PhotoGridSectionFragment();

        Bundle args = new Bundle();
        args.putString(SECTION_TYPE, sectionType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The type argument is compared with the PlaceType values in onScroll to pick a mosque, hotel
     * or market fetch instead of the shop fetch.
     */
    public static PhotoGridSectionFragment newInstance(String sectionType, String type) {
        PhotoGridSectionFragment fragment = new PhotoGridSectionFragment();

        Bundle args = new Bundle();
        args.putString(SECTION_TYPE, sectionType);
        args.putString(TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Missing keys default to ALL. For example, a fragment built with newInstance("dish") gets
        // type "all", which matches no place type, so scrolling calls fetchPhotoAtPage.
        mSectionType = args.getString(SECTION_TYPE,ALL);
        type = args.getString(TYPE,ALL);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_grid_section,container,false);

        // Inflated here because the grid it is attached to only exists once onViewCreated runs.
        footerView = inflater.inflate(R.layout.footer_progress_bar, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        parentActivity = (PhotoViewerActivity) getActivity();

        mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);

        HeaderGridView gridView = (HeaderGridView) view.findViewById(R.id.grid_view);
        mFooterProgressBar = (ProgressBar) footerView.findViewById(R.id.progress_bar);
        gridView.addFooterView(footerView);

        // The list is shared through the activity's map, so photos loaded earlier for this section
        // are shown again without refetching, and new pages append to the same list.
        mPhotos = parentActivity.mPhotoDataGrid.get(mSectionType);
        if (mPhotos == null) {
            mPhotos = new ArrayList<>();
            parentActivity.mPhotoDataGrid.put(mSectionType, mPhotos);
        }

        // The adapter wraps the same list that the fetch callbacks add to, so notifyDataSetChanged
        // is enough to show new photos.
        mAdapter = new GridAdapter(getActivity(), mPhotos);
        gridView.setAdapter(mAdapter);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Unknown state counts as true (see hasNextPage), so an untouched section can
                // still load its first page.
                if (!hasNextPage()) return;

                // Load the next page once the end of the grid comes into view
                if (firstVisibleItem >= totalItemCount - visibleItemCount) {
                    // For example, with 20 items and 12 visible, a fetch starts once the first
                    // visible position reaches 8. With an empty grid both counts are 0, so the
                    // check passes at position 0 and page 1 is requested.
                    if (!isLoading) {

                        if(type!=null && type.equals(PlaceType.MOSQUE.type)){
                            fetchMosquePhotos(getCurrentPage());
                        }else if(type!=null && type.equals(PlaceType.HOTEL.type)){
                            fetchHotelPhotos(getCurrentPage());
                        }else if(type!=null && type.equals(PlaceType.MARKET.type)){
                            fetchMarketPhotos(getCurrentPage());
                        }else {
                            fetchPhotoAtPage(getCurrentPage());
                        }

                    }
                }
            }
        });
    }

    private void fetchPhotoAtPage(int page) {
        // The stored page is advanced before the request is sent, so the next scroll asks for the
        // following page. The error handler moves it back so the same page is asked for again.
        setCurrentPage(page+1);
        isLoading = true;

        // The first page shows the main progress bar over the empty grid, and later pages show the
        // footer one below the loaded photos.
        if (page > 1) mFooterProgressBar.setVisibility(View.VISIBLE);
        else mProgressBar.setVisibility(View.VISIBLE);

        // The ALL section calls ShopAPI.PhotosExclude with MENU, and every other section asks
        // ShopAPI.Photos for that section's category. Both request 18 photos per page.
        if(mSectionType.equals(ALL)){
            new ShopAPI.PhotosExclude(parentActivity.mItemId, MENU, page,18, response -> {
                // A response without the flag is read as false, which stops further paging for
                // this section.
                setHasNextPage(response.optBoolean("has_next_page", false));
                JSONArray photoArray = response.optJSONArray("photos");

                // A missing or empty photos array adds nothing, but the loading flag and progress
                // bars are still reset below.
                if (photoArray != null && photoArray.length() > 0) {
                    for (int i = 0; i < photoArray.length(); ++i) {
                        JSONObject photoObject = photoArray.optJSONObject(i);
                        Photo photo = new Photo(photoObject);
                        mPhotos.add(photo);
                    }
                }

                mAdapter.notifyDataSetChanged();
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.GONE);

            }, error -> {
                // Restoring the page number that was requested means the next scroll near the end
                // retries the same page.
                setCurrentPage(page);
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.GONE);
            }).start();
        }else {
            new ShopAPI.Photos(parentActivity.mItemId, mSectionType, page,18, response -> {
                setHasNextPage(response.optBoolean("has_next_page", false));
                JSONArray photoArray = response.optJSONArray("photos");

                if (photoArray != null && photoArray.length() > 0) {
                    for (int i = 0; i < photoArray.length(); ++i) {
                        JSONObject photoObject = photoArray.optJSONObject(i);
                        Photo photo = new Photo(photoObject);
                        mPhotos.add(photo);
                    }
                }

                mAdapter.notifyDataSetChanged();
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.GONE);

            }, error -> {
                setCurrentPage(page);
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.GONE);
            }).start();
        }


    }

    /**
     * Uses the same page bookkeeping as fetchPhotoAtPage, but it always requests the ALL category
     * from MosqueAPI.Photos, 18 per page.
     */
    private void fetchMosquePhotos(int page) {
        setCurrentPage(page+1);
        isLoading = true;

        if (page > 1) mFooterProgressBar.setVisibility(View.VISIBLE);
        else mProgressBar.setVisibility(View.VISIBLE);

        // On success the photos are appended and the flag and bars are cleared. On error the page
        // is restored for a retry.
        new MosqueAPI.Photos(parentActivity.mItemId, ALL, page,18, response -> {
            setHasNextPage(response.optBoolean("has_next_page", false));
            JSONArray photoArray = response.optJSONArray("photos");

            if (photoArray != null && photoArray.length() > 0) {
                for (int i = 0; i < photoArray.length(); ++i) {
                    JSONObject photoObject = photoArray.optJSONObject(i);
                    Photo photo = new Photo(photoObject);
                    mPhotos.add(photo);
                }
            }

            mAdapter.notifyDataSetChanged();
            isLoading = false;
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);

        }, error -> {
            setCurrentPage(page);
            isLoading = false;
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
        }).start();


    }

    /**
     * Runs when type matches PlaceType.HOTEL. It has the same steps as fetchMosquePhotos and calls
     * MosqueAPI.Photos with ALL.
     */
    private void fetchHotelPhotos(int page) {
        setCurrentPage(page+1);
        isLoading = true;

        if (page > 1) mFooterProgressBar.setVisibility(View.VISIBLE);
        else mProgressBar.setVisibility(View.VISIBLE);

        new MosqueAPI.Photos(parentActivity.mItemId, ALL, page,18, response -> {
            setHasNextPage(response.optBoolean("has_next_page", false));
            JSONArray photoArray = response.optJSONArray("photos");

            if (photoArray != null && photoArray.length() > 0) {
                for (int i = 0; i < photoArray.length(); ++i) {
                    JSONObject photoObject = photoArray.optJSONObject(i);
                    Photo photo = new Photo(photoObject);
                    mPhotos.add(photo);
                }
            }

            mAdapter.notifyDataSetChanged();
            isLoading = false;
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);

        }, error -> {
            setCurrentPage(page);
            isLoading = false;
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
        }).start();


    }

    /**
     * Runs when type matches PlaceType.MARKET. It has the same steps as fetchMosquePhotos and
     * calls MosqueAPI.Photos with ALL.
     */
    private void fetchMarketPhotos(int page) {
        setCurrentPage(page+1);
        isLoading = true;

        if (page > 1) mFooterProgressBar.setVisibility(View.VISIBLE);
        else mProgressBar.setVisibility(View.VISIBLE);

        new MosqueAPI.Photos(parentActivity.mItemId, ALL, page,18, response -> {
            setHasNextPage(response.optBoolean("has_next_page", false));
            JSONArray photoArray = response.optJSONArray("photos");

            if (photoArray != null && photoArray.length() > 0) {
                for (int i = 0; i < photoArray.length(); ++i) {
                    JSONObject photoObject = photoArray.optJSONObject(i);
                    Photo photo = new Photo(photoObject);
                    mPhotos.add(photo);
                }
            }

            mAdapter.notifyDataSetChanged();
            isLoading = false;
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);

        }, error -> {
            setCurrentPage(page);
            isLoading = false;
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
        }).start();


    }

    /**
     * Stores the next page to request, keyed by section, in the activity's map.
     */
    private void setCurrentPage(int page) {
        parentActivity.mPhotoDataGridCurrentPage.put(mSectionType, page);
    }

    /**
     * Falls back to 1 when nothing is stored, so the first request for a section asks for page 1
     * and advances the stored value to 2.
     */
    private int getCurrentPage() {
        Integer page = parentActivity.mPhotoDataGridCurrentPage.get(mSectionType);
        return (page == null) ? 1 : page;
    }

    private void setHasNextPage(boolean hasNextPage) {
        parentActivity.mPhotoDataGridHasNextPage.put(mSectionType, hasNextPage);
    }

    /**
     * Has-next-page flag for this section, stored on the activity and updated by every successful
     * response.
     */
    private boolean hasNextPage() {
        Boolean hasNext = parentActivity.mPhotoDataGridHasNextPage.get(mSectionType);
        // Absent means no response has arrived yet, so paging is allowed until the server reports
        // there are no more pages.
        return (hasNext == null) ? true : hasNext;
    }
}
