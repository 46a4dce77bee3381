package com.renronix.adapters;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pager of platform fragments, one titled page per addFragment call, in the order added. A state
 * adapter, so a new adapter on the same pager builds its pages again from the fragments it holds
 * instead of reattaching the pages of the adapter before it.
 */
public class CommonPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private ArrayList<String> mTitles = new ArrayList<>();
    private boolean hideTitle = false;

    public CommonPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    /**
     * Null for a position with no page.
     */
    public Fragment getFragment(int position) {
        if (!isValidPosition(position)) {
            return null;
        }
        return mFragments.get(position);
    }

    public boolean isValidPosition(int position) {
        return position >= 0 && position < mFragments.size();
    }

    /**
     * With hidden titles the tabs get no text from the pager, for tab layouts that draw their own.
     */
    public void setHideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (hideTitle) {
            return null;
        }
        return mTitles.get(position);
    }
}
