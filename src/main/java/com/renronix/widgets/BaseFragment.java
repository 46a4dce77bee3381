package com.renronix.widgets;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the framework fragments of the shop picker. It adds the helpers those fragments share:
 * the host's fragment manager, the action bar title, and requireView/requireActivity, which the
 * framework Fragment lacks.
 */
public class BaseFragment extends Fragment {

    /**
     * The manager of the host activity, the same one it uses for its own container and back stack.
     */
    protected FragmentManager getFm() {
        return getFragmentManager();
    }

    /**
     * Does nothing unless the host is an AppCompatActivity with an action bar.
     */
    protected void updateActionBarTitle(String title) {
        Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    public final View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view.");
        }
        return view;
    }

    public final Activity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " is not attached to an activity.");
        }
        return activity;
    }
}
