package com.renronix.widgets;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Fragment for pager pages that defers its loading. lazyLoad runs once, the first time the page is
 * visible to the user with its view created. A fragment outside a pager counts as visible, so it
 * loads as soon as its activity is created.
 */
public abstract class LazyFragment extends Fragment {

    private boolean isViewReady = false;
    private boolean isLoaded = false;

    /**
     * Runs after onViewCreated, so the subclass's views are assigned before lazyLoad can run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isViewReady = true;
        loadIfVisible();
    }

    /**
     * The pager adapter calls this with true when the page becomes the current one. It can come
     * before the view exists, in which case onActivityCreated loads instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        loadIfVisible();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewReady = false;
    }

    private void loadIfVisible() {
        if (!isLoaded && isViewReady && getUserVisibleHint()) {
            isLoaded = true;
            lazyLoad();
        }
    }

    /**
     * Called once per fragment instance, on the main thread, with the view in place.
     */
    protected abstract void lazyLoad();
}
